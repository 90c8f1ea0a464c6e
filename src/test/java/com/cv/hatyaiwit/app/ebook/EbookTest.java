/*
 * Checks the e-book list of five covers and what a tap on each does. A cover with both a PDF and
 * pages opens a bottom sheet to choose between them, one with pages alone opens the page viewer,
 * and one with a file alone opens the PDF. The w360dp-h1600dp qualifier gives a screen tall enough
 * for all five rows to be bound children at once. A second test checks the progress bar and status
 * text when the list request fails.
 */
package com.cv.hatyaiwit.app.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.main.FullscreenInternalActivity;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** E-book covers with page counts; pages and file offer a choice, pages alone open the viewer, a file alone opens. */
@Config(qualifiers = "w360dp-h1600dp")
public class EbookTest extends AppTest {
    @Test
    public void coversOpenPdfOrPages() {
        EbookActivity a = open(EbookActivity.class, null);
        RecyclerView list = a.findViewById(R.id.recyclerview);
        // Five children means every cover is laid out, so getChildAt can reach the fifth one.
        waitFor(() -> list.getChildCount() == 5);
        assertTrue(texts(list).startsWith("วารสารโรงเรียน ฉบับที่ 1/2569\n6 หน้า\n"));

        list.getChildAt(0).findViewById(R.id.list).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The first cover offers both choices; the PDF entry starts an ACTION_VIEW intent for its
        // file.
        sheet.findViewById(R.id.menu_bottom_sheet_open_pdf).performClick();
        Intent pdf = nextStarted();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertTrue(pdf.getDataString().endsWith("/file/ebook-1.pdf"));
        // The same sheet's second entry opens the page viewer, which starts on page 1 of 6.
        sheet.findViewById(R.id.menu_bottom_sheet_open_img).performClick();
        FullscreenInternalActivity viewer = open(FullscreenInternalActivity.class, nextStarted());
        assertEquals("1 / 6", ((TextView) viewer.findViewById(R.id.page_image)).getText().toString());

        list.getChildAt(1).findViewById(R.id.list).performClick();
        Intent[] pages = new Intent[1];
        // The intent is polled with waitFor and stored in a one-element array, because a lambda
        // cannot assign a local variable.
        waitFor(() -> (pages[0] = nextStarted()) != null);
        viewer = open(FullscreenInternalActivity.class, pages[0]);
        // The second cover has pages only, so its tap goes straight to the viewer, showing 1 of 4.
        assertEquals("1 / 4", ((TextView) viewer.findViewById(R.id.page_image)).getText().toString());

        list.getChildAt(4).findViewById(R.id.list).performClick();
        // The fifth cover has a file only, so its tap opens the PDF with no sheet.
        assertTrue(nextStarted().getDataString().endsWith("/file/ebook-5.pdf"));
    }

    /** A failed request hides the progress bar and shows the no-internet status. */
    @Test
    public void failedRequestEndsLoading() {
        // Inside serverDown the list request fails; the progress bar must end gone and text_status
        // must show the no-internet string.
        serverDown(() -> {
            EbookActivity a = open(EbookActivity.class, null);
            waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            assertEquals(a.getString(R.string.no_internet), ((TextView) a.findViewById(R.id.text_status)).getText().toString());
        });
    }
}
