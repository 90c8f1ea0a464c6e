/*
 * Checks the full-screen image viewers: two paged viewers opened with a JSON list of images and a
 * start position, and the single-image viewer reached by tapping a home banner. The same intent
 * goes to both paged viewer classes, and both must give the same pager, counter and back button.
 * The banner test renders the viewer and reads its pixels.
 */
package com.cv.hatyaiwit.app.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.FullscreenActivity;
import com.cv.hatyaiwit.app.FullscreenOneActivity;
import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.main.FullscreenInternalActivity;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The full-screen image viewers. */
public class ViewersTest extends AppTest {
    @Test
    public void pagedViewersShowPositionSwipeAndClose() {
        String base = System.getProperty("app.server") + "img/news-1-";
        // Three entries with ids 0 to 2; position 1 opens the second, so the counter reads 2 / 3,
        // which is position plus one over the count.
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
            // The back button must leave the activity finishing.
            a.findViewById(R.id.action_back).performClick();
            assertTrue(a.isFinishing());
        }
    }

    /** A banner without a link, tapped on the home screen: its picture across the screen, on black. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void bannerTapShowsItsPictureFullScreen() {
        // NATIVE graphics mode makes Robolectric draw real pixels, which the bitmap reads below
        // depend on.
        ViewPager banners = open(MainActivity.class, null).findViewById(R.id.pager_hilight);
        waitFor(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 3);
        ImageView banner = banners.getChildAt(0).findViewById(R.id.img);
        banners.getChildAt(0).performClick();
        FullscreenOneActivity a = open(FullscreenOneActivity.class, nextStarted());
        ImageView photo = a.findViewById(R.id.fullscreen_content);
        waitFor(() -> photo.getDrawable() != null && banner.getDrawable() != null);
        // The banner's picture, across the whole width, on black above and below.
        Bitmap picture = ((GlideBitmapDrawable) photo.getDrawable()).getBitmap();
        // The same top-left pixel in the viewer and in the banner shows that both hold the same
        // picture.
        assertEquals(((GlideBitmapDrawable) banner.getDrawable()).getBitmap().getPixel(0, 0), picture.getPixel(0, 0));
        View content = a.findViewById(android.R.id.content);
        Bitmap screen = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(screen));
        int w = screen.getWidth(), h = screen.getHeight();
        // The middles of the left and right edges are not black, so the picture reaches both
        // sides. The centres of the top and bottom rows are black, which are the empty bands above
        // and below it.
        assertNotEquals(Color.BLACK, screen.getPixel(0, h / 2));
        assertNotEquals(Color.BLACK, screen.getPixel(w - 1, h / 2));
        assertEquals(Color.BLACK, screen.getPixel(w / 2, 0));
        assertEquals(Color.BLACK, screen.getPixel(w / 2, h - 1));
    }
}
