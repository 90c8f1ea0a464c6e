/*
 * Checks the office map screens and the point picker. MapsContactActivity loads the office point,
 * then shows the map and hides its progress bar. The map fragment's view is read for the marker
 * text, its second child opens InfoActivity, and the map image opens the full-screen viewer. The
 * failure test runs both office map activities under serverDown. The picker test drives
 * MapsActivity through a controller so it can be destroyed, then checks that its inner-class
 * threads have ended.
 */
package com.cv.hatyaiwit.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.aboutus.InfoActivity;
import com.cv.hatyaiwit.app.main.FullscreenInternalActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The office map: the point from contactusLocation, its info window and its image full screen; the point picker. */
public class MapsContactTest extends AppTest {

    @Test
    public void officePointOnTheMapAndImageFullScreen() {
        MapsContactActivity a = open(MapsContactActivity.class, null);
        waitFor(() -> a.findViewById(R.id.show_map).getVisibility() == View.VISIBLE);
        ViewGroup map = (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        assertEquals("lat/lng: (7.016467,100.475672)\nโรงเรียนตัวอย่างวิทยา\n", texts(map));
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());

        // Child 1 of the map fragment's view is the info window, and tapping it starts
        // InfoActivity.
        map.getChildAt(1).performClick();
        assertEquals(InfoActivity.class.getName(), nextStarted().getComponent().getClassName());

        a.findViewById(R.id.map_image).performClick();
        Intent full = nextStarted();
        // The images extra holds the image addresses as one string, so the test only checks that
        // it contains the site image.
        assertTrue(full.getStringExtra("images").contains("img/site.png"));
        FullscreenInternalActivity f = open(FullscreenInternalActivity.class, full);
        // A single image makes the viewer's counter read 1 / 1.
        assertTrue(texts(f.getWindow().getDecorView()).contains("1 / 1"));
    }

    /** A failed request shows the not-found panel on both office maps. */
    @Test
    public void failedRequestShowsNotFound() {
        serverDown(() -> {
            for (Class<? extends Activity> c : java.util.Arrays.asList(MapsContactActivity.class, MapsContact1Activity.class)) {
                Activity a = open(c, null);
                waitFor(() -> a.findViewById(R.id.not_found).getVisibility() == View.VISIBLE);
                assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
            }
        });
    }

    /** The point picker: a declined settings dialog comes back without an intent; the location poll ends with the screen. */
    @Test
    public void pickerTakesAnEmptyResultAndStopsPollingWhenDestroyed() throws Exception {
        ActivityController<MapsActivity> c = Robolectric.buildActivity(MapsActivity.class).setup();
        MapsActivity m = c.get();
        shadowOf(m).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        // Permission is granted on the application shadow before the grant callback, so a
        // permission check inside the activity agrees with the callback.
        shadowOf(m.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        m.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> true);
        // The controller runs the lifecycle through onDestroy, after which the loop below expects
        // the polling thread to stop.
        c.pause().stop().destroy();
        // Threads are picked by class name: every thread whose class is an inner class of
        // MapsActivity must end within three seconds of destroy.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith(MapsActivity.class.getName() + "$")) {
                t.join(3000);
                assertFalse(t.isAlive());
            }
    }
}
