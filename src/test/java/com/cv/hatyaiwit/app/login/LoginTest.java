/*
 * Exercises the log-in screens: e-mail login on LoginActivity, the Facebook button, failure
 * handling, the e-mail login inside FirebaseCenter, and ForgotPasswordActivity. The public static
 * login helper can be called from other test classes. It fills both fields, clicks login and waits
 * until the screen finishes or a new toast appears, so success and failure both return. The saved
 * login state is read back through a User built from the activity.
 */
package com.cv.hatyaiwit.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.complain.ComplainActivity;
import com.cv.hatyaiwit.app.library.utils.User;
import com.cv.hatyaiwit.app.main.FirebaseCenter;
import com.cv.hatyaiwit.app.main.ForgotPasswordActivity;
import com.cv.hatyaiwit.app.main.LoginActivity;
import com.facebook.FacebookActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class LoginTest extends AppTest {
    /** Logs in through the screen; returns the Intent it goes on with. */
    public static Intent login(LoginActivity a, String email, String password) {
        ((EditText) a.findViewById(R.id.username)).setText(email);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        // Counting toasts before the click lets the wait tell a new failure toast from earlier
        // ones.
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.login).performClick();
        waitFor(() -> a.isFinishing() || ShadowToast.shownToastCount() > toasts);
        // After a failed login no activity starts, so the Intent returned here can be null.
        return nextStarted();
    }

    @Test
    public void emailLoginGoesWhereRedirectSays() {
        LoginActivity a = open(LoginActivity.class, new Intent().putExtra("redirect", "ComplainActivity"));
        // With both fields empty the click only sets validation errors on them.
        a.findViewById(R.id.login).performClick();
        assertEquals(a.getString(R.string.error_invalid_email), ((EditText) a.findViewById(R.id.username)).getError().toString());
        assertEquals(a.getString(R.string.error_invalid_password), ((EditText) a.findViewById(R.id.password)).getError().toString());

        login(a, "somchai@example.com", "wrong-pass");
        assertEquals("อีเมลหรือรหัสผ่านไม่ถูกต้อง", ShadowToast.getTextOfLatestToast());
        // A wrong password must leave the user logged out.
        assertTrue(!new User(a).getLogInState());

        Intent next = login(a, "somchai@example.com", "somchai123");
        // The redirect extra names the activity started after a successful login.
        assertEquals(ComplainActivity.class.getName(), next.getComponent().getClassName());
        User u = new User(a);
        assertEquals("1", u.getUserId());
        assertEquals("สมชาย ใจดี", u.getUserFullname());
        assertEquals("90110", u.getUserPostcode());

        // Logged in: the screen forwards at once (home without a redirect).
        LoginActivity again = open(LoginActivity.class, null);
        // The screen finishes straight from opening because the login state was saved.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void facebookButtonStartsFacebookLogin() {
        LoginActivity a = open(LoginActivity.class, null);
        a.findViewById(R.id.login_fb).performClick();
        // Facebook login is started for a result, so it is read from the for-result queue rather
        // than through nextStarted.
        Intent fb = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), fb.getComponent().getClassName());
    }

    /** No reply ends the wait with a message; Facebook's screen closed without a result is taken as a cancel. */
    @Test
    public void failedLoginEndsLoadingAndEmptyResultIsTaken() {
        LoginActivity a = open(LoginActivity.class, null);
        // The helper still returns when the server is down, because the failure shows a toast.
        serverDown(() -> login(a, "somchai@example.com", "somchai123"));
        assertEquals(a.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        // The loading dialog must be dismissed once the request has failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        a.findViewById(R.id.login_fb).performClick();
        // The Facebook screen returns RESULT_CANCELED with a null Intent.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("Login Cancel", ShadowToast.getTextOfLatestToast());
    }

    /** FirebaseCenter's copy of the e-mail login signs the user in and opens the home screen. */
    @Test
    public void firebaseCenterLogsIn() {
        FirebaseCenter f = open(FirebaseCenter.class, new Intent().putExtra("menu", "ข่าวสาร"));
        // onActivityResult is called by reflection with a cancelled result and a null Intent
        // before the login, and it must not stop the screen from working.
        ReflectionHelpers.callInstanceMethod(f, "onActivityResult", ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
        ((EditText) f.findViewById(R.id.username)).setText("somchai@example.com");
        ((EditText) f.findViewById(R.id.password)).setText("somchai123");
        // attemptLogin is called by reflection, which bypasses any button.
        ReflectionHelpers.callInstanceMethod(f, "attemptLogin");
        waitFor(f::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("สมชาย ใจดี", new User(f).getUserFullname());
    }

    @Test
    public void forgottenPasswordSendsAndShowsReply() {
        LoginActivity login = open(LoginActivity.class, null);
        // The forgot-password link starts ForgotPasswordActivity, which is opened with that
        // Intent.
        login.findViewById(R.id.forgot_password).performClick();
        ForgotPasswordActivity a = open(ForgotPasswordActivity.class, nextStarted());
        EditText email = a.findViewById(R.id.email);
        a.findViewById(R.id.send).performClick();
        // Sending with an empty e-mail field sets the required-field error and sends nothing.
        assertEquals(a.getString(R.string.error_field_required), email.getError().toString());

        email.setText("suda@example.com");
        a.findViewById(R.id.send).performClick();
        // The progress dialog, then the server's reply.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ระบบได้ส่งรหัสผ่านใหม่ไปที่ suda@example.com แล้ว", shadowOf(d).getMessage().toString());
        // The e-mail field is cleared once the reply is shown.
        assertEquals("", email.getText().toString());
    }
}
