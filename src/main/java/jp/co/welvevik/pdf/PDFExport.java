/*
 * Decodes image bytes into a bitmap, prints it with BitmapPrinter, and then sends an empty-string
 * Unity message to the given object and method on both success and failure, so the caller learns
 * only that the write ended.
 */
package jp.co.welvevik.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.print.PageRange;

import com.unity3d.player.UnityPlayer;

/**
 * 画像データの印刷 on Android
 */
public final class PDFExport {
	public static void exportToPDF( final String outputFileName,
	                                final byte[] pdfImages,
	                                final String objectName,
	                                final String methodName )
	{
		// BitmapFactory returns null when the bytes cannot be decoded, and that null is passed on
		// to the printer.
		final Bitmap bitmap = BitmapFactory.decodeByteArray(pdfImages, 0, pdfImages.length);

		new BitmapPrinter().print(outputFileName,
		                          bitmap,
		                          new BitmapPrinter.OnWriteListener()
		{
			@Override
			public void onWriteSuccess(PageRange[] pages) {
				UnityPlayer.UnitySendMessage(objectName, methodName, "");
			}

			@Override
			public void onWriteFailed(String message) {
				UnityPlayer.UnitySendMessage(objectName, methodName, "");
			}
		} );
	}
}
