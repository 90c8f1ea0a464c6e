/*
 * Exercises the contact screens through the back end that HttpService reaches: the contact-us form
 * with office details and map, the city contact form and its older variant, and the list of a
 * user's own messages. logIn stores a logged-in user so that forms prefill the name and sends
 * carry uid 1, and messagesOf reads messages back straight from the service. Each sent message
 * ends with System.nanoTime, so a run finds its own text among earlier ones. serverDown wraps the
 * steps that must see a failed request, and confirm checks and taps OK on the alert that follows a
 * send.
 */
package com.cv.hatyaiwit.app.contactus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.aboutus.InfoActivity;
import com.cv.hatyaiwit.app.complain.FollowComplainDetail;
import com.cv.hatyaiwit.app.library.service.HttpService;
import com.cv.hatyaiwit.app.library.utils.User;
import com.cv.hatyaiwit.app.main.LoginActivity;
import com.cv.hatyaiwit.app.webboard.WebboardActivity;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The contact-us form with the office map, the city contact form, and the user's own messages. */
public class ContactusTest extends AppTest {

    /**
     * Writes the login state and profile through User on the application context, so it must run
     * before the screen that reads them is opened.
     */
    private static void logIn() {
        User u = new User(RuntimeEnvironment.getApplication());
        u.setLogInState(true);
        u.setUserId("1");
        u.setUserFullname("สมชาย ใจดี");
        u.setUserEmail("somchai@example.com");
    }

    /**
     * Returns the EditText so a caller can check its error after a submit.
     */
    private static EditText field(android.app.Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.setText(text);
        return e;
    }

    /** Waits for the confirmation dialog, checks its message and taps OK. */
    private static void confirm(String message) {
        // The alert appears only after the send's response, so it is waited for; the isShowing
        // check skips a dialog that was already dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the OK button, such as starting
        // MainActivity and finishing, before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the service directly for up to 50 of the user's messages and returns the raw response,
     * which callers search with contains.
     */
    private static String messagesOf(String uid) {
        return new HttpService("contactusList", "{\"uid\":\"" + uid + "\",\"start\":0,\"rows\":50}").execute();
    }

    @Test
    public void contactusShowsOfficeAndMapAndSendsTheFormWithUid() {
        logIn();
        ContactusActivity a = open(ContactusActivity.class, null);
        // siteName becoming visible marks the end of the office data load, after which all of the
        // scroll view's text is read at once.
        waitFor(() -> a.findViewById(R.id.siteName).getVisibility() == View.VISIBLE);
        String shown = texts(a.findViewById(R.id.scrollView));
        assertTrue(shown, shown.contains("โรงเรียนตัวอย่างวิทยา") && shown.contains("info@school.example")
                && shown.contains("โทร. 074-200-100") && shown.contains("(7.016467,100.475672)"));

        // The map fragment's second child view is tapped, and the assertion below expects it to
        // start InfoActivity.
        ViewGroup map = (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        map.getChildAt(1).performClick();
        assertEquals(InfoActivity.class.getName(), nextStarted().getComponent().getClassName());
        a.findViewById(R.id.navMap).performClick();
        // The navigation button passes the office coordinates in a google.navigation URI.
        assertEquals("google.navigation:q=7.016467,100.475672", nextStarted().getDataString());

        EditText name = a.findViewById(R.id.name);
        // The name comes prefilled from the logged-in user, so it is the only field that gets no
        // error on the first submit.
        assertEquals("สมชาย ใจดี", name.getText().toString());
        // A four-digit phone number and an email without an @ are each invalid, with their own
        // messages, while address and desc stay empty.
        EditText tel = field(a, R.id.tel, "1234"), email = field(a, R.id.email, "somchai-at-example");
        a.findViewById(R.id.next_btn).performClick();
        assertNull(name.getError());
        assertEquals(a.getString(R.string.error_field_required), ((EditText) a.findViewById(R.id.address)).getError());
        assertEquals(a.getString(R.string.error_tel), tel.getError());
        assertEquals(a.getString(R.string.error_invalid_email), email.getError());
        assertEquals(a.getString(R.string.error_field_required), ((EditText) a.findViewById(R.id.desc)).getError());

        // The nanoTime suffix makes the text unique to this run, so the later lookup cannot match
        // an older message.
        String text = "ขอตารางสอบปลายภาค " + System.nanoTime();
        field(a, R.id.address, "12 ถนนราษฎร์อุทิศ");
        field(a, R.id.tel, "0812345678");
        field(a, R.id.email, "somchai@example.com");
        field(a, R.id.desc, text);
        a.findViewById(R.id.next_btn).performClick();
        confirm("ส่งข้อมูลเรียบร้อยแล้ว กรุณารอเจ้าหน้าที่ติดต่อกลับ");
        // Tapping OK returns to MainActivity and finishes the form.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The sent message is found under uid 1, the id logIn stored.
        assertTrue(messagesOf("1").contains(text));
    }

    @Test
    public void contactCityRefusesEmptyFieldsThenSendsAndConfirms() {
        ContactCityActivity a = open(ContactCityActivity.class, null);
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_home, 0);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        a.findViewById(R.id.next_btn).performClick();
        String required = a.getString(R.string.error_field_required);
        assertEquals(required, ((EditText) a.findViewById(R.id.fullname)).getError());
        assertEquals(required, ((EditText) a.findViewById(R.id.detail)).getError());
        // With both required fields empty, the form marks them and shows no dialog.
        assertTrue(ShadowDialog.getLatestDialog() == null);
        // A single space gets past the empty-field check on the device, so this send reaches the
        // server.
        field(a, R.id.fullname, " ");
        field(a, R.id.detail, "ทดสอบ");
        a.findViewById(R.id.next_btn).performClick();
        confirm("กรุณากรอกข้อมูลให้ครบ"); // the server refuses a blank name
        // A refused send leaves the form open with its text, ready for the valid send that
        // follows.
        assertFalse(a.isFinishing());

        String text = "แอปใช้งานได้ดีมาก " + System.nanoTime();
        field(a, R.id.fullname, "สุดา มีสุข");
        field(a, R.id.email, "suda@example.com");
        field(a, R.id.detail, text);
        a.findViewById(R.id.next_btn).performClick();
        confirm("ส่งข้อมูลเรียบร้อยแล้ว");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // With no login this form's message is stored under uid 0.
        assertTrue(messagesOf("0").contains(text));
    }

    /** A failed send, or one the server refuses, keeps the form and shows why. */
    @Test
    public void failedSendsKeepTheFormAndAFailedListEndsLoading() {
        logIn();
        ContactCityActivity c = open(ContactCityActivity.class, null);
        field(c, R.id.fullname, "สุดา มีสุข");
        field(c, R.id.detail, "ทดสอบ");
        serverDown(() -> {
            c.findViewById(R.id.next_btn).performClick();
            confirm(c.getString(R.string.no_internet));
        });
        assertFalse(c.isFinishing());
        // Both address forms use the same field ids and send button, so one loop runs the two
        // failure cases on each.
        for (Class<? extends Activity> cls : Arrays.asList(ContactusActivity.class, ContactCityOldActivity.class)) {
            Activity a = open(cls, null);
            field(a, R.id.address, "12 ถนนราษฎร์อุทิศ");
            field(a, R.id.tel, "0812345678");
            // The blank description is sent twice: first with the server down, then against the
            // server, which refuses it.
            field(a, R.id.desc, " ");
            serverDown(() -> {
                a.findViewById(R.id.next_btn).performClick();
                confirm(a.getString(R.string.no_internet));
            });
            // Outside serverDown the same form goes through to the server, which answers with the
            // refusal message.
            a.findViewById(R.id.next_btn).performClick();
            confirm("กรุณากรอกข้อมูลให้ครบ"); // the server refuses a blank description
            assertFalse(a.isFinishing());
        }
        // The list is opened while the server is down; its progress bar must end hidden, with a
        // no-internet toast.
        serverDown(() -> {
            FollowContactusActivity f = open(FollowContactusActivity.class, null);
            waitFor(() -> f.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            assertEquals(f.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void followContactusSendsLoggedOutToLoginAndListsTheUsersMessages() {
        // With no login, the list sends the user to LoginActivity and finishes.
        FollowContactusActivity out = open(FollowContactusActivity.class, null);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(out.isFinishing());

        logIn();
        FollowContactusActivity a = open(FollowContactusActivity.class, null);
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        // At least one bound row is enough, because the wanted message's row is then searched
        // among the bound children.
        waitFor(() -> rv.getChildCount() > 0);
        assertTrue(texts(rv).contains("สอบถามการรับสมัครนักเรียน ม.4"));
        // Taps every bound row whose text contains ม.4, so the started intent comes from that
        // message's row.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (texts(rv.getChildAt(i)).contains("ม.4")) rv.getChildAt(i).findViewById(R.id.list).performClick();
        Intent detail = nextStarted();
        assertEquals(FollowComplainDetail.class.getName(), detail.getComponent().getClassName());
        // FollowComplainDetail opens here with fn_name set to contactus and must show the
        // message's subject.
        assertEquals("contactus", detail.getStringExtra("fn_name"));
        FollowComplainDetail d = open(FollowComplainDetail.class, detail);
        assertTrue(texts(d.getWindow().getDecorView()).contains("สอบถามการรับสมัครนักเรียน ม.4"));

        // The bottom navigation's qa button leads to WebboardActivity.
        a.findViewById(R.id.btm_nav_qa).performClick();
        assertEquals(WebboardActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
