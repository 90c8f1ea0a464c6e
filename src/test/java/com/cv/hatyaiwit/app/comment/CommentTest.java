/*
 * Robolectric tests of CommentActivity, which lists an item's comments ten at a time and adds new
 * comments through a dialog. Comments are seeded and read back with HttpService calls made on the
 * test thread. The uploadKey is otop- plus the tid, as openComments passes it. Each test uses its
 * own id, 11 or 12, so the two tests work with separate comment lists on the server.
 */
package com.cv.hatyaiwit.app.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.library.service.HttpService;
import com.cv.hatyaiwit.app.main.CommentActivity;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Comments of an item (as an OTOP card's comment block opens them) and the add-comment dialog. */
public class CommentTest extends AppTest {
    /**
     * Opens the screen with the extras it reads: uploadKey, tid and the title it shows.
     */
    static CommentActivity openComments(String id) {
        return open(CommentActivity.class, new Intent().putExtra("uploadKey", "otop-" + id).putExtra("tid", id)
                .putExtra("title_name", "สินค้า OTOP"));
    }

    static String list(String id) {
        // Asks the server directly for the item's first ten comments and returns the raw JSON
        // text; execute blocks, so this runs on the test thread.
        return new HttpService("commentList", "{\"start\":0,\"rows\":10,\"uploadKey\":\"otop-" + id + "\",\"tid\":\"" + id + "\"}").execute();
    }

    @Test
    public void commentsPageAndRefresh() throws Exception {
        // Eleven comments are one more than a page, so the first page is full and a second page
        // holds one comment.
        for (int n = 1; n <= 11; n++)
            new HttpService("commentAdd", "{\"tid\":\"11\",\"uploadKey\":\"otop-11\",\"name\":\"ผู้อ่าน " + n
                    + "\",\"email\":\"r@example.com\",\"subject\":\"ความเห็นที่ " + n + "\",\"description\":\"ข้อความ\"}").execute();
        CommentActivity a = openComments("11");
        assertEquals("สินค้า OTOP", a.getTitle());
        RecyclerView rows = a.findViewById(R.id.recyclerview);
        View progress = a.findViewById(R.id.progressing);
        // Only ten rows load at first; the eleventh needs a scroll to the end.
        waitFor(() -> progress.getVisibility() == View.GONE && rows.getAdapter().getItemCount() == 10);
        idle(100);
        // Row 0 holds the last comment added, number 11, together with its writer and the " • "
        // separator.
        String first = texts(rows.findViewHolderForAdapterPosition(0).itemView);
        assertTrue(first, first.contains("ความเห็นที่ 11") && first.contains("ผู้อ่าน 11") && first.contains(" • "));

        // A pull to refresh reloads the first page; scrolling to the end then brings the next.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(a.findViewById(R.id.swipeRefreshLayout), "mListener");
        refresh.onRefresh();
        waitFor(() -> progress.getVisibility() == View.GONE && rows.getAdapter().getItemCount() == 10);
        idle(100);
        // A failed page ends loading, so a later scroll asks again; a scroll while a page loads asks nothing.
        serverDown(() -> {
            // Scrolling far past the end asks for the next page, which fails while the server is
            // down; the test waits only for the second progress bar to hide.
            rows.scrollBy(0, 100000);
            waitFor(() -> a.findViewById(R.id.progressing2).getVisibility() == View.GONE);
        });
        // Scrolling up and down twice while a page loads must still add just one row, and the
        // checks after the short wait below confirm this.
        rows.scrollBy(0, -50);
        rows.scrollBy(0, 100000);
        rows.scrollBy(0, -50);
        rows.scrollBy(0, 100000);
        waitFor(() -> rows.getAdapter().getItemCount() >= 11);
        // The sleep and idle give any extra page request time to arrive, so a duplicate page would
        // push the count past 11.
        Thread.sleep(300);
        idle(100);
        assertEquals(11, rows.getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.layout_no_comment).getVisibility());
    }

    @Test
    public void addCommentChecksFieldsAndSendsRating() {
        // Id 12 has no comments, so the empty-state layout shows first.
        CommentActivity a = openComments("12");
        View none = a.findViewById(R.id.layout_no_comment);
        waitFor(() -> none.getVisibility() == View.VISIBLE);

        a.findViewById(R.id.fab).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText subj = d.findViewById(R.id.cmm_subj), desc = d.findViewById(R.id.cmm_desc),
                name = d.findViewById(R.id.cmm_name), email = d.findViewById(R.id.cmm_email);
        // Sending the empty dialog sets the same required-field error on all four fields and keeps
        // the dialog open.
        d.findViewById(R.id.send).performClick();
        for (EditText e : new EditText[]{subj, desc, name, email}) assertEquals("กรุณากรอกข้อมูลช่องนี้", String.valueOf(e.getError()));
        assertTrue(d.isShowing());

        subj.setText("ของฝากดี");
        desc.setText("ราคาเหมาะสม");
        name.setText("สุดา");
        email.setText("suda@example.com");
        // A tap at 70% of the stars' width gives four stars.
        RatingBar stars = d.findViewById(R.id.ratingBar);
        // Idling lets the dialog lay out, so the rating bar has a width to tap at.
        idle(100);
        long t = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, stars.getWidth() * 0.7f, 5, 0));
        assertEquals(4f, stars.getRating(), 0f);
        d.findViewById(R.id.send).performClick();
        RecyclerView rows = a.findViewById(R.id.recyclerview);
        waitFor(() -> !d.isShowing() && rows.getAdapter().getItemCount() == 1);
        idle(100);
        assertEquals("บันทึกความคิดเห็นเรียบร้อยแล้ว", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(rows).contains("ของฝากดี\nราคาเหมาะสม\n"));
        assertEquals(View.GONE, none.getVisibility());
        // The rating is read back from the server's list, which shows that the dialog sent it and
        // that the server holds it as "4".
        assertEquals("4", new JsonParser().parse(list("12")).getAsJsonArray().get(0).getAsJsonObject().get("rating").getAsString());
    }
}
