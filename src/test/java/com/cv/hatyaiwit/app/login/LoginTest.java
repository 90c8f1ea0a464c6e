package com.cv.hatyaiwit.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.complain.ComplainActivity;
import com.cv.hatyaiwit.app.library.utils.User;
import com.cv.hatyaiwit.app.main.ForgotPasswordActivity;
import com.cv.hatyaiwit.app.main.LoginActivity;
import com.facebook.FacebookActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
    /** Logs in through the screen; returns the Intent it goes on with. */
    public static Intent login(LoginActivity a, String email, String password) {
        ((EditText) a.findViewById(R.id.username)).setText(email);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.login).performClick();
        waitFor(() -> a.isFinishing() || ShadowToast.shownToastCount() > toasts);
        return nextStarted();
    }

    @Test
    public void emailLoginGoesWhereRedirectSays() {
        LoginActivity a = open(LoginActivity.class, new Intent().putExtra("redirect", "ComplainActivity"));
        a.findViewById(R.id.login).performClick();
        assertEquals(a.getString(R.string.error_invalid_email), ((EditText) a.findViewById(R.id.username)).getError().toString());
        assertEquals(a.getString(R.string.error_invalid_password), ((EditText) a.findViewById(R.id.password)).getError().toString());

        login(a, "somchai@example.com", "wrong-pass");
        assertEquals("อีเมลหรือรหัสผ่านไม่ถูกต้อง", ShadowToast.getTextOfLatestToast());
        assertTrue(!new User(a).getLogInState());

        Intent next = login(a, "somchai@example.com", "somchai123");
        assertEquals(ComplainActivity.class.getName(), next.getComponent().getClassName());
        User u = new User(a);
        assertEquals("1", u.getUserId());
        assertEquals("สมชาย ใจดี", u.getUserFullname());
        assertEquals("90110", u.getUserPostcode());

        // Logged in: the screen forwards at once (home without a redirect).
        LoginActivity again = open(LoginActivity.class, null);
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void facebookButtonStartsFacebookLogin() {
        LoginActivity a = open(LoginActivity.class, null);
        a.findViewById(R.id.login_fb).performClick();
        Intent fb = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), fb.getComponent().getClassName());
    }

    @Test
    public void forgottenPasswordSendsAndShowsReply() {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.forgot_password).performClick();
        ForgotPasswordActivity a = open(ForgotPasswordActivity.class, nextStarted());
        EditText email = a.findViewById(R.id.email);
        a.findViewById(R.id.send).performClick();
        assertEquals(a.getString(R.string.error_field_required), email.getError().toString());

        email.setText("suda@example.com");
        a.findViewById(R.id.send).performClick();
        // The progress dialog, then the server's reply.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ระบบได้ส่งรหัสผ่านใหม่ไปที่ suda@example.com แล้ว", shadowOf(d).getMessage().toString());
        assertEquals("", email.getText().toString());
    }
}
