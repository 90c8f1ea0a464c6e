/*
 * Runs one session on the home drawer header against a private AppServer: logged out, then a login
 * through LoginActivity, then a logout confirmed in a dialog. The login screen returns to the home
 * through a new Intent. That is why the logged-in state is checked on a second MainActivity built
 * from it, and the logout is checked on that instance's header and alert badge. The stored login
 * flag is read back through User to confirm that logout cleared it.
 */
package com.cv.hatyaiwit.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.library.utils.User;
import com.cv.hatyaiwit.app.main.LoginActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.AppServer;

/** The drawer header (login, name, avatar, logout) and the home header image with the alert count. */
public class HomeDrawerHeaderTest extends AppTest {

    @Test
    public void loginShowsUserAndAlertCountLogoutShowsLoginAgain() {
        // A server of its own: the alert count is the user's unread replies, which other tests may read.
        AppServer own = AppServer.start(0);
        try {
            System.setProperty("app.server", own.baseUrl());
            MainActivity m = open(MainActivity.class, null);
            View header = ((NavigationView) m.findViewById(R.id.nav_view)).getHeaderView(0);
            ImageView banner = m.findViewById(R.id.header_banner);
            // The header banner comes from the server, so its drawable appearing shows the home
            // has handled its first replies before the header is checked.
            waitFor(() -> banner.getDrawable() != null);
            assertEquals(View.GONE, m.findViewById(R.id.noti_noti).getVisibility());
            assertEquals(View.VISIBLE, header.findViewById(R.id.not_login).getVisibility());
            assertEquals(View.GONE, header.findViewById(R.id.loged_in).getVisibility());

            header.findViewById(R.id.login).performClick();
            Intent toLogin = nextStarted();
            assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
            // The redirect extra names the screen the login should return to, and that return is
            // the Intent caught after the login succeeds.
            assertEquals("MainActivity", toLogin.getStringExtra("redirect"));
            LoginActivity login = open(LoginActivity.class, toLogin);
            ((EditText) login.findViewById(R.id.username)).setText("somchai@example.com");
            ((EditText) login.findViewById(R.id.password)).setText("somchai123");
            login.findViewById(R.id.login).performClick();
            // A one-element array lets the polling lambda store the Intent it finds, since a
            // lambda can only capture effectively final locals.
            Intent[] back = new Intent[1];
            waitFor(() -> (back[0] = nextStarted()) != null);

            MainActivity m2 = open(MainActivity.class, back[0]);
            View h2 = ((NavigationView) m2.findViewById(R.id.nav_view)).getHeaderView(0);
            assertEquals(View.VISIBLE, h2.findViewById(R.id.loged_in).getVisibility());
            assertEquals(View.GONE, h2.findViewById(R.id.not_login).getVisibility());
            assertEquals("สมชาย ใจดี", ((TextView) h2.findViewById(R.id.fullname)).getText().toString());
            waitFor(() -> ((ImageView) h2.findViewById(R.id.avatar)).getDrawable() != null);
            TextView badge = m2.findViewById(R.id.noti_noti);
            waitFor(() -> badge.getVisibility() == View.VISIBLE);
            // The badge counts this user's unread replies on the private server, which is 1 with
            // its starting data.
            assertEquals("1", badge.getText().toString());

            h2.findViewById(R.id.logout).performClick();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("ยืนยันการออกจากระบบ?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs any work queued by the positive button before the toast
            // and the stored state are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("ออกจากระบบแล้ว", ShadowToast.getTextOfLatestToast());
            assertFalse(new User(m2).getLogInState());
            assertEquals(View.VISIBLE, h2.findViewById(R.id.not_login).getVisibility());
            assertEquals(View.GONE, h2.findViewById(R.id.loged_in).getVisibility());
            // The badge belongs to m2, so logout must hide it on the open screen without
            // rebuilding the home.
            assertEquals(View.GONE, badge.getVisibility());
        } finally {
            own.stop();
        }
    }
}
