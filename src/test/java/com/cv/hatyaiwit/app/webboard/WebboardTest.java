/*
 * Exercises the webboard screens against the test server: the topic list with its search, the
 * new-topic form, a topic's thread with its inline reply form, and what each screen shows when
 * offline or when the server is down. The helpers find rows by their text. rowWith scans the rows
 * currently attached to a RecyclerView, and listOf waits until such a row exists before it returns
 * the list. The main test chains the screens through the intents each one starts, so that a posted
 * topic is found in the list, opened and answered.
 */
package com.cv.hatyaiwit.app.webboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.R;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The webboard: topic list and search, a new topic, a topic with its replies, and a reply. */
public class WebboardTest extends AppTest {

    /**
     * Sets an EditText's text under any root, either a window's decor view or a single list row
     * that holds a reply form.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Looks only at attached child views, not at every adapter item, and gives the first row whose
     * text contains the given text, or null.
     */
    private static View rowWith(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        return null;
    }

    /**
     * Waits until a row with this text is attached, so that callers can read rows straight away.
     */
    private static RecyclerView listOf(Activity a, String text) {
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        waitFor(() -> rowWith(rv, text) != null);
        return rv;
    }

    /** Opened offline, a search loads once online; a failed list, thread or topic send ends loading. */
    @Test
    public void offlineSearchAndFailedRepliesEndLoading() {
        // Clearing the active network makes the app see no connection; the old value is kept so it
        // can be restored.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        WebboardActivity w = open(WebboardActivity.class, null);
        type(w.getWindow().getDecorView(), R.id.searchText, "ชมรม");
        w.findViewById(R.id.searchBtn).performClick();
        // Offline, the search must put the no_internet text in the status view.
        assertEquals(w.getString(R.string.no_internet), ((TextView) w.findViewById(R.id.text_status)).getText().toString());
        shadowOf(cm).setActiveNetworkInfo(online);
        w.findViewById(R.id.searchBtn).performClick();
        RecyclerView topics = listOf(w, "ชมรมหุ่นยนต์รับสมาชิกเพิ่มไหม");
        assertEquals(1, topics.getAdapter().getItemCount());

        serverDown(() -> {
            for (Activity a : new Activity[]{open(WebboardActivity.class, null), open(DetailWebboardActivity.class, new Intent().putExtra("id", 1))}) {
                // The list and the thread must each end with the progress bar gone and the
                // no_internet status when their request fails.
                waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
                assertEquals(a.getString(R.string.no_internet), ((TextView) a.findViewById(R.id.text_status)).getText().toString());
            }
            TopicActivity t = open(TopicActivity.class, null);
            View form = t.getWindow().getDecorView();
            // Every field gets a valid value, so the form passes its checks and the send reaches
            // the failing request.
            type(form, R.id.create_subject, "s");
            type(form, R.id.create_detail, "d");
            type(form, R.id.create_nickname, "n");
            type(form, R.id.create_email, "n@example.com");
            t.findViewById(R.id.send).performClick();
            // The dialog shows right after the tap and must close once the request fails, followed
            // by a no_internet toast.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(t.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void searchPostTopicOpenItAndReply() {
        WebboardActivity w = open(WebboardActivity.class, null);
        RecyclerView topics = listOf(w, "ลืมของไว้ที่โรงอาหาร");
        // A search with hits after one without shows its rows.
        type(w.getWindow().getDecorView(), R.id.searchText, "ไม่มีกระทู้นี้");
        w.findViewById(R.id.searchBtn).performClick();
        // show_status turning visible marks the search without hits as done before the next search
        // starts.
        waitFor(() -> w.findViewById(R.id.show_status).getVisibility() == View.VISIBLE);
        type(w.getWindow().getDecorView(), R.id.searchText, "ชมรม");
        w.findViewById(R.id.searchBtn).performClick();
        waitFor(() -> topics.getAdapter().getItemCount() == 1);
        assertTrue(topics.isShown());
        // The first row's text begins with the topic subject followed by a newline.
        assertTrue(texts(topics).startsWith("ชมรมหุ่นยนต์รับสมาชิกเพิ่มไหม\n"));

        w.findViewById(R.id.gotoTopic).performClick();
        TopicActivity t = open(TopicActivity.class, nextStarted());
        // With an empty form, subject, detail and nickname each show the required-field error,
        // while the empty email shows the invalid-email error.
        t.findViewById(R.id.send).performClick();
        for (int id : new int[]{R.id.create_subject, R.id.create_detail, R.id.create_nickname})
            assertEquals(t.getString(R.string.error_field_required), ((EditText) t.findViewById(id)).getError());
        assertEquals(t.getString(R.string.error_invalid_email), ((EditText) t.findViewById(R.id.create_email)).getError());

        // nanoTime makes the subject unique on each run, so the row found later is this topic and
        // not one posted earlier with the same words.
        String subject = "ห้องพยาบาลเปิดกี่โมง " + System.nanoTime();
        View form = t.getWindow().getDecorView();
        type(form, R.id.create_subject, subject);
        type(form, R.id.create_detail, "ลูกไม่สบายช่วงพักเที่ยงครับ");
        type(form, R.id.create_nickname, "พ่อน้องเอ");
        type(form, R.id.create_email, "father@example.com");
        t.findViewById(R.id.send).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("ตั้งกระทู้เรียบร้อยแล้ว", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the button tap before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        WebboardActivity w2 = open(WebboardActivity.class, nextStarted());
        rowWith(listOf(w2, subject), subject).findViewById(R.id.list).performClick();
        Intent topic = nextStarted();
        assertEquals(DetailWebboardActivity.class.getName(), topic.getComponent().getClassName());

        DetailWebboardActivity d = open(DetailWebboardActivity.class, topic);
        // The reply form sits in the thread row whose text holds the topic's detail.
        View row = rowWith(listOf(d, subject), "ลูกไม่สบายช่วงพักเที่ยงครับ");
        type(row, R.id.create_nickname, "ห้องพยาบาล");
        type(row, R.id.create_email, "nurse@school.example");
        type(row, R.id.create_detail, "เปิด 07:30-16:30 น. ค่ะ");
        row.findViewById(R.id.send).performClick();
        // ProgressDialog is a kind of AlertDialog, so the wait skips it and stops only at the
        // dialog that reports the reply.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        android.app.AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("แสดงความคิดเห็นเรียบร้อยแล้ว", shadowOf(sent).getMessage().toString());
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent again = nextStarted();
        // Both sides are compared as boxed Integers, so the original id extra must be an int for
        // the reopened thread to match.
        assertEquals(topic.getSerializableExtra("id"), again.getIntExtra("id", 0));
        DetailWebboardActivity d2 = open(DetailWebboardActivity.class, again);
        String thread = texts(listOf(d2, "เปิด 07:30-16:30 น. ค่ะ"));
        // The thread must show the comment count text, the Re: line built from the subject, and
        // the replier's nickname; the thread text serves as the failure message.
        assertTrue(thread, thread.contains("1 ความคิดเห็น") && thread.contains("Re: " + subject) && thread.contains("ห้องพยาบาล"));
    }

    /** A reply whose request fails closes the progress dialog, and the form keeps what was typed. */
    @Test
    public void failedReplyEndsTheProgress() {
        DetailWebboardActivity d = open(DetailWebboardActivity.class, new Intent().putExtra("id", 2));
        View row = rowWith(listOf(d, "รับเพิ่มถึงสิ้นเดือนนี้ค่ะ"), "รับเพิ่มถึงสิ้นเดือนนี้ค่ะ");
        type(row, R.id.create_nickname, "นักเรียน ม.5");
        type(row, R.id.create_email, "m5@school.example");
        type(row, R.id.create_detail, "ขอสมัครด้วยค่ะ");
        serverDown(() -> {
            row.findViewById(R.id.send).performClick();
            // The tap must show a ProgressDialog at once, and the wait ends when the failed
            // request closes it.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        });
        assertEquals("ขอสมัครด้วยค่ะ", ((EditText) row.findViewById(R.id.create_detail)).getText().toString());
    }
}
