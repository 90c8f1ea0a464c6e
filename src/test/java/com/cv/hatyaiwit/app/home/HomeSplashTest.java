/*
 * Covers SplashScreenActivity's start-up, which loads a splash image and checks the app version.
 * It then opens MainActivity after a two-second delay, shows the server's update message, or still
 * reaches MainActivity when the requests fail. The main Looper is advanced by hand through its
 * Robolectric shadow, so the delay can be seen queued and then run. The version test points the
 * app at its own AppServer through the app.server system property and edits the stored app row
 * between runs. It stops that server in finally.
 */
package com.cv.hatyaiwit.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.SplashScreenActivity;
import com.google.gson.JsonObject;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import server.AppServer;

/** The launcher: splash image from cpanel_app, then the version check (checkAppVersion). */
public class HomeSplashTest extends AppTest {

    /** The app is current: no dialog, the splash image shows and the home opens two seconds later. */
    @Test
    public void splashShowsImageThenOpensHomeAfterTwoSeconds() {
        SplashScreenActivity s = open(SplashScreenActivity.class, null);
        ImageView img = s.findViewById(R.id.imageView);
        waitFor(() -> img.getDrawable() != null);
        // Once the version reply came, DelayTiming holds the home screen back for two seconds.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 1000);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextStarted());
        // Advancing the Looper clock by two seconds runs that queued task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    /** The server stores a newer version: its message shows; "important" decides what the confirm does. */
    @Test
    public void newerVersionShowsServerMessage() {
        AppServer own = AppServer.start(0);
        try {
            // The tables are edited in place, and the baseUrl set as app.server sends the
            // activity's requests to this server.
            JsonObject app = own.tables().getAsJsonObject("app");
            app.addProperty("version", "1.0.6");
            app.addProperty("important", "1");
            System.setProperty("app.server", own.baseUrl());

            SplashScreenActivity s = open(SplashScreenActivity.class, null);
            AlertDialog d = confirmDialog(null);
            assertEquals(app.get("msg").getAsString(), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
            // While important is "1" the back key does not close the dialog, so it must still be
            // showing.
            d.onBackPressed();
            assertTrue(d.isShowing());
            // Confirming with important "1" starts a VIEW Intent for the stored url and finishes
            // the splash.
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent update = nextStarted();
            assertEquals(Intent.ACTION_VIEW, update.getAction());
            assertEquals(app.get("url").getAsString(), update.getDataString());
            assertTrue(s.isFinishing());

            // With important "0", confirming starts nothing at once, and the usual two-second
            // start of the home screen follows.
            app.addProperty("important", "0");
            SplashScreenActivity s2 = open(SplashScreenActivity.class, null);
            // Passing the first dialog makes confirmDialog wait for the new one instead of
            // returning the old one.
            confirmDialog(d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(nextStarted());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
            assertTrue(s2.isFinishing());
        } finally {
            own.stop();
        }
    }

    /** Neither request reaches the server: the home screen opens all the same. */
    @Test
    public void failedRequestsOpenTheMainScreen() {
        serverDown(() -> {
            SplashScreenActivity a = open(SplashScreenActivity.class, null);
            // Each round idles 500 ms so the failed replies come back before isFinishing is
            // checked.
            waitFor(() -> { idle(500); return a.isFinishing(); });
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        });
    }

    /**
     * Waits until the latest dialog is showing and is not previous, then returns it. With null,
     * any showing dialog qualifies.
     */
    private static AlertDialog confirmDialog(AlertDialog previous) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
