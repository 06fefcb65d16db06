/*
 * Checks the printing path under Robolectric. exportToPDF is given a PNG, and the PDF it leaves in
 * a temporary folder is opened with PDFBox and rendered, to check the page size and where the
 * image sits. BitmapPrinter.print is checked both with a listener and with null. Before each test,
 * setUp points print.output.dir at the temporary folder and gives UnityPlayer an activity.
 */
package jp.co.welvevik.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.print.PageRange;

import com.unity3d.player.UnityPlayer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The print manager shadow writes <job name>.pdf under this property, so each test's
        // output goes to its own temporary folder.
        System.setProperty("print.output.dir", folder.getRoot().getPath());
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * A solid opaque blue fill, so every rendered image pixel compares as 0x0000FF after the alpha
     * byte is masked off.
     */
    private static Bitmap blueImage(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    @Test
    public void exportToPDFPrintsAWideImageFittedToTheWidthAndCentredOnAnA4Page() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blueImage(200, 100).compress(Bitmap.CompressFormat.PNG, 100, png);

        PDFExport.exportToPDF("export", png.toByteArray(), "Receiver", "onExported");

        // The file name is the job name passed to exportToPDF plus ".pdf".
        try (PDDocument pdf = Loader.loadPDF(new File(folder.getRoot(), "export.pdf"))) {
            assertEquals(1, pdf.getNumberOfPages());
            PDRectangle a4 = pdf.getPage(0).getMediaBox();
            assertEquals(595, a4.getWidth(), 0);
            assertEquals(841, a4.getHeight(), 0);
            // 200x100 scaled to 595 wide is 297.5 high, from 272 to 569 of 841.
            BufferedImage page = new PDFRenderer(pdf).renderImage(0);
            // Rendering at the default scale gives one pixel per point. The image runs from y 272
            // to 569, so y 250 above it and y 590 below it are white, while points near the left
            // and right edges, at x 2 and x 592, fall inside the blue.
            assertEquals(0xFFFFFF, page.getRGB(297, 250) & 0xFFFFFF);
            assertEquals(0x0000FF, page.getRGB(2, 290) & 0xFFFFFF);
            assertEquals(0x0000FF, page.getRGB(592, 550) & 0xFFFFFF);
            assertEquals(0xFFFFFF, page.getRGB(297, 590) & 0xFFFFFF);
        }
        // After the export, Unity is told through the given object and method, with an empty
        // message.
        assertEquals("Receiver.onExported(\"\")", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }

    @Test
    public void printTellsItsListenerAndWritesWithoutOne() {
        final List<PageRange> written = new ArrayList<>();
        new BitmapPrinter().print("job", blueImage(10, 20), new BitmapPrinter.OnWriteListener() {
            @Override
            public void onWriteSuccess(PageRange[] pages) {
                written.addAll(Arrays.asList(pages));
            }

            @Override
            public void onWriteFailed(String message) {
                fail(message);
            }
        });
        // A successful write reports a single range, covering all pages.
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, written.toArray());

        // A null listener must not stop the write; the PDF still appears and is not empty.
        new BitmapPrinter().print("unheard", blueImage(10, 20), null);
        assertTrue(new File(folder.getRoot(), "unheard.pdf").length() > 0);
    }
}
