/*
 * Robolectric tests of the citizen-guide screen against the server at the app.server address. The
 * first test picks a category, checks the filtered list and follows both ways a document row
 * opens: straight to its file through ACTION_VIEW, or into FileDetailActivity when the document
 * has several files. The other tests check that a missing document or failed requests still end
 * the loading indicator, and that a retry or pull to refresh behaves correctly after a failure.
 */
package com.cv.hatyaiwit.app.citizenGuide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.main.FileDetailActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Citizen-guide documents by category; a single file opens, many files list in FileDetailActivity. */
@Config(qualifiers = "w360dp-h1600dp")
public class CitizenGuideTest extends AppTest {
    @Test
    public void documentsByCategoryOpenTheirFiles() {
        CitizenGuideActivity a = open(CitizenGuideActivity.class, null);
        Spinner spinner = a.findViewById(R.id.spinner);
        RecyclerView list = a.findViewById(R.id.recyclerview);
        // This waits for both the category spinner's adapter and the first list of six documents;
        // the counts six, four and three follow the server's data for these tests.
        waitFor(() -> spinner.getAdapter() != null && list.getChildCount() == 6);
        assertEquals(4, spinner.getAdapter().getCount());
        // Selecting the second spinner entry reloads the list with only that category's three
        // documents, checked by one title that is present and one that is absent.
        spinner.setSelection(1);
        waitFor(() -> list.getChildCount() == 3);
        String shown = texts(list);
        assertTrue(shown.contains("การย้ายเข้า-ย้ายออก"));
        assertFalse(shown.contains("การสมัครงาน"));

        // The first row's document has a single file, so the tap starts a view intent for that
        // file's URL rather than a screen.
        list.getChildAt(0).findViewById(R.id.list).performClick();
        Intent file = nextStarted();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertTrue(file.getDataString().endsWith("/file/citizen-1-1.pdf"));

        list.getChildAt(1).findViewById(R.id.list).performClick();
        Intent many = nextStarted();
        assertEquals(FileDetailActivity.class.getName(), many.getComponent().getClassName());
        // Robolectric only records a started intent, so the test opens FileDetailActivity itself
        // with that intent.
        FileDetailActivity detail = open(FileDetailActivity.class, many);
        RecyclerView files = detail.findViewById(R.id.recycler_download);
        waitFor(() -> files.getChildCount() == 2);
        assertTrue(texts(detail.getWindow().getDecorView()).contains("การย้ายเข้า-ย้ายออก"));
        // Each file row shows the file name, a space and the size in bytes; the regex also fixes
        // the order of the two rows.
        assertTrue(texts(files).matches("คำร้องขอย้าย.pdf \\d+ B\nขั้นตอนการย้าย.pdf \\d+ B\n"));
        files.getChildAt(1).findViewById(R.id.block_list).performClick();
        assertTrue(nextStarted().getDataString().endsWith("/file/citizen-2-2.pdf"));
    }

    /** A document the server does not have: the loading dialog closes. */
    @Test
    public void missingDocumentEndsLoading() {
        // Id 999 with fn_name citizenGuideDetail asks for a document the server does not have; the
        // test passes only if the dialog it finds is dismissed.
        open(FileDetailActivity.class, new Intent().putExtra("id", 999).putExtra("title", "เอกสาร").putExtra("fn_name", "citizenGuideDetail"));
        Dialog d = ShadowDialog.getLatestDialog();
        waitFor(() -> !d.isShowing());
    }

    @Test
    public void failedCategoryAndPageRequestsEndLoading() {
        String server = System.getProperty("app.server");
        // Pointing app.server at port 1 on this machine makes every request fail; the property is
        // restored before the retry so that the retry succeeds.
        System.setProperty("app.server", "http://127.0.0.1:1/");
        CitizenGuideActivity a = open(CitizenGuideActivity.class, null);
        View bar = a.findViewById(R.id.progressBar);
        waitFor(() -> bar.getVisibility() == View.GONE);
        assertEquals(a.getString(R.string.no_internet), ((TextView) a.findViewById(R.id.text_status)).getText().toString());
        System.setProperty("app.server", server);
        a.findViewById(R.id.retry).performClick();
        RecyclerView list = a.findViewById(R.id.recyclerview);
        waitFor(() -> list.getChildCount() == 6);

        System.setProperty("app.server", "http://127.0.0.1:1/");
        // The pull-to-refresh listener is read from the layout's private mListener field and
        // called directly, as a swipe would call it; a failed refresh reports no internet in a
        // toast, not in the status text.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(a.findViewById(R.id.swipeRefreshLayout), "mListener").onRefresh();
        waitFor(() -> bar.getVisibility() == View.GONE);
        assertEquals(a.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }
}
