package com.cv.hatyaiwit.app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.aboutus.InfoActivity;
import com.cv.hatyaiwit.app.main.FullscreenInternalActivity;
import org.junit.Test;

/** The office map: the point from contactusLocation, its info window and its image full screen. */
public class MapsContactTest extends AppTest {

    @Test
    public void officePointOnTheMapAndImageFullScreen() {
        MapsContactActivity a = open(MapsContactActivity.class, null);
        waitFor(() -> a.findViewById(R.id.show_map).getVisibility() == View.VISIBLE);
        ViewGroup map = (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        assertEquals("lat/lng: (7.016467,100.475672)\nโรงเรียนตัวอย่างวิทยา\n", texts(map));
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());

        map.getChildAt(1).performClick();
        assertEquals(InfoActivity.class.getName(), nextStarted().getComponent().getClassName());

        a.findViewById(R.id.map_image).performClick();
        Intent full = nextStarted();
        assertTrue(full.getStringExtra("images").contains("img/site.png"));
        FullscreenInternalActivity f = open(FullscreenInternalActivity.class, full);
        assertTrue(texts(f.getWindow().getDecorView()).contains("1 / 1"));
    }
}
