package com.cv.hatyaiwit.app.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.FullscreenActivity;
import com.cv.hatyaiwit.app.FullscreenOneActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.main.FullscreenInternalActivity;
import org.junit.Test;

/** The full-screen image viewers. */
public class ViewersTest extends AppTest {
    @Test
    public void pagedViewersShowPositionSwipeAndClose() {
        String base = System.getProperty("app.server") + "img/news-1-";
        String images = "[{\"id\":0,\"img\":\"" + base + "1.png\"},{\"id\":1,\"img\":\"" + base + "2.png\"},{\"id\":2,\"img\":\"" + base + "3.png\"}]";
        for (Class<? extends Activity> cls : java.util.Arrays.asList(FullscreenInternalActivity.class, FullscreenActivity.class)) {
            Activity a = open(cls, new Intent().putExtra("images", images).putExtra("position", 1));
            ViewPager pager = a.findViewById(R.id.pager);
            TextView page = a.findViewById(R.id.page_image);
            assertEquals(3, pager.getAdapter().getCount());
            assertEquals(1, pager.getCurrentItem());
            assertEquals("2 / 3", page.getText().toString());
            pager.setCurrentItem(2);
            assertEquals("3 / 3", page.getText().toString());
            a.findViewById(R.id.action_back).performClick();
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void bannerImageFullScreen() {
        FullscreenOneActivity a = open(FullscreenOneActivity.class,
                new Intent().putExtra("file_path", System.getProperty("app.server") + "img/banner-1.png"));
        ImageView photo = a.findViewById(R.id.fullscreen_content);
        waitFor(() -> photo.getDrawable() != null);
    }
}
