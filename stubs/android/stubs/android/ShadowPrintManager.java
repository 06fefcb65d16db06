// Stand-in for Android's print spooler, which Robolectric lacks (there PrintManager.print returns
// null and calls nothing). A Robolectric shadow: print runs the adapter through one job as the
// spooler does and writes the document to <name>.pdf in the folder that the system property
// print.output.dir names (the working directory by default).
package stubs.android;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    private static final String TAG = "PrintSpooler";

    @Implementation
    protected PrintJob print(String printJobName, final PrintDocumentAdapter adapter, PrintAttributes attributes) {
        final File file = new File(System.getProperty("print.output.dir", "."), printJobName + ".pdf").getAbsoluteFile();
        // What a printer's capabilities add to the requested attributes: a resolution and margins.
        final PrintAttributes completed = new PrintAttributes.Builder()
                .setMediaSize(attributes.getMediaSize())
                .setColorMode(attributes.getColorMode())
                .setResolution(new PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        final PrintDocumentAdapter.WriteResultCallback written = new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                Log.i(TAG, "wrote " + file);
            }

            @Override
            public void onWriteFailed(CharSequence error) {
                Log.w(TAG, "writing " + file + " failed: " + error);
            }
        };
        adapter.onStart();
        adapter.onLayout(null, completed, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                file.getParentFile().mkdirs();
                try {
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(file,
                            ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE),
                            new CancellationSignal(), written);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }, new Bundle());
        adapter.onFinish();
        return null;
    }
}
