/*
 * Prints one bitmap through the Android print framework as a one-page photo document, offering A4
 * colour as the starting settings. print gets the PrintManager from Unity's current activity and
 * hands it an anonymous PrintDocumentAdapter. onLayout saves the attributes chosen in the print
 * dialog, and onWrite later builds a PrintedPdfDocument from those saved attributes, draws the
 * bitmap fitted and centred by getMatrix, and writes the PDF to the destination the framework
 * supplies. The optional listener hears the outcome only after the framework's own callback has
 * been told.
 */
package jp.co.welvevik.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapPrinter {
    /**
     * These are only the starting values for the print dialog; the user may change them, and
     * onLayout then receives the new attributes.
     */
    private static final int COLOR_MODE = PrintAttributes.COLOR_MODE_COLOR;
    private static final PrintAttributes.MediaSize MEDIA_SIZE = PrintAttributes.MediaSize.ISO_A4;

    public void print(final String jobName, final Bitmap bitmap, final OnWriteListener listener) {
        final Context context = UnityPlayer.currentActivity;
        final PrintAttributes printAttributes = new PrintAttributes.Builder()
                .setMediaSize(MEDIA_SIZE)
                .setColorMode(COLOR_MODE)
                .build();

        final PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        printManager.print(jobName, new PrintDocumentAdapter() {
            // Written in onLayout and read in onWrite, so the PDF's page size and margins follow
            // whatever the dialog last chose; the framework lays out before it writes, so this is
            // set by then.
            private PrintAttributes lastAttributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                lastAttributes = newAttributes;

                final PrintDocumentInfo documentInfo = new PrintDocumentInfo.Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                        .setPageCount(1)
                        .build();
                // On the first layout oldAttributes is null, so equals(null) is false and the
                // layout is reported as changed, which makes the framework ask for a write.
                final boolean changed = !newAttributes.equals(oldAttributes);
                callback.onLayoutFinished(documentInfo, changed);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                // The pages argument is not read; the document always has exactly this one page.
                final PrintedPdfDocument document = new PrintedPdfDocument(context, lastAttributes);
                try {
                    final PdfDocument.Page page = document.startPage(1);
                    // The content rectangle is the page area inside the margins taken from
                    // lastAttributes.
                    final RectF contentRect = new RectF(page.getInfo().getContentRect());
                    final Matrix matrix = getMatrix(bitmap.getWidth(), bitmap.getHeight(), contentRect);

                    final Canvas canvas = page.getCanvas();
                    canvas.drawBitmap(bitmap, matrix, null);

                    document.finishPage(page);
                    try {
                        document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                        // ALL_PAGES is reported whatever range was requested, since the single
                        // page is always written.
                        final PageRange[] writtenPages = {PageRange.ALL_PAGES};
                        callback.onWriteFinished(writtenPages);

                        if (listener != null) {
                            listener.onWriteSuccess(writtenPages);
                        }
                    } catch (IOException e) {
                        // The framework is given no message, while the listener receives the
                        // exception's message.
                        callback.onWriteFailed(null);
                        if (listener != null) {
                            listener.onWriteFailed(e.getMessage());
                        }
                    }
                } finally {
                    document.close();
                    if (destination != null) {
                        try {
                            destination.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            }
        }, printAttributes);
    }

    public interface OnWriteListener {
        void onWriteSuccess(PageRange[] pages);

        void onWriteFailed(String message);
    }

    /**
     * Scales uniformly by the smaller of the two ratios so the whole image fits, then centres it.
     * Example: content 500 wide and 800 high, image 1000 by 1000, gives scale min(0.5, 0.8) = 0.5,
     * a 500 by 500 image, dx = 0 and dy = (800 - 500) / 2 = 150.
     */
    private Matrix getMatrix(int imageWidth, int imageHeight, RectF content) {
        final float scale = Math.min(content.width() / imageWidth, content.height() / imageHeight);

        final float dx = (content.width() - imageWidth * scale) / 2f;
        final float dy = (content.height() - imageHeight * scale) / 2f;

        final Matrix matrix = new Matrix();
        // The scale is applied before the translation, so dx and dy are in page units and are not
        // themselves scaled.
        matrix.postScale(scale, scale);
        matrix.postTranslate(dx, dy);
        return matrix;
    }
}
