// Stand-in for Android's native PDF writer behind android.graphics.pdf.PdfDocument, which
// Robolectric lacks. A Robolectric shadow: each page is drawn on a Bitmap of the page's size, and
// writeTo hands the finished pages to PDFBox, one PDF page of the page's size in points each.
package stubs.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<Bitmap> finishedPages = new ArrayList<>();
    private Bitmap currentPage;

    /** A handle that is not 0, so that the document counts as open until close() ends it. */
    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        currentPage = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888);
        currentPage.eraseColor(Color.WHITE);
        // As Android's page canvas: clipped to the content rect, with its origin there.
        final Canvas canvas = new Canvas(currentPage);
        canvas.clipRect(pageInfo.getContentRect());
        canvas.translate(pageInfo.getContentRect().left, pageInfo.getContentRect().top);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        finishedPages.add(currentPage);
        currentPage = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (Bitmap bitmap : finishedPages) {
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                final int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);

                final PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0, width, height);
                }
            }
            document.save(out);
        }
    }
}
