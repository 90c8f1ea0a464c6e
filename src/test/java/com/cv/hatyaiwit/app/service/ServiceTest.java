/*
 * Covers ServiceActivity, which builds a TabLayout and ViewPager with one page per service page
 * from the server. The first test waits for three tabs, then checks the first page's WebView
 * content, its attachment and image lists, and the Intents their taps start. The second test
 * recreates the activity through its controller and finds the second page by the tag
 * FragmentPagerAdapter gives it. The third removes the active network, so the activity shows its
 * no-internet dialog.
 */
package com.cv.hatyaiwit.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.main.FullscreenInternalActivity;
import android.support.v4.app.Fragment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The service pager: one tab per service page, each page's content, attachments and images. */
public class ServiceTest extends AppTest {
    @Test
    public void pagesShowContentFilesAndImages() {
        ServiceActivity a = open(ServiceActivity.class, null);
        TabLayout tabs = a.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() == 3);
        assertEquals("หน้า 3", tabs.getTabAt(2).getText().toString());
        // At this point child 0 of the pager is the first page's view.
        View page = ((ViewPager) a.findViewById(R.id.pageView)).getChildAt(0);
        RecyclerView files = page.findViewById(R.id.recycler_download), images = page.findViewById(R.id.recycler_image);
        // Attachments and images arrive after the tabs, so the test waits for one file row and two
        // image rows.
        waitFor(() -> files.getChildCount() == 1 && images.getChildCount() == 2);
        // The description is loaded into a WebView as HTML data, so the shadow's last
        // loadDataWithBaseURL call is checked.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.desc)).getLastLoadDataWithBaseURL().data.contains("ยืมหนังสือได้ครั้งละ 3 เล่ม"));
        assertTrue(texts(files).startsWith("ระเบียบห้องสมุด.pdf "));

        files.getChildAt(0).findViewById(R.id.block_list).performClick();
        Intent file = nextStarted();
        assertEquals(Intent.ACTION_VIEW, file.getAction());
        assertTrue(file.getDataString().endsWith("/file/service-1-1.pdf"));

        // Tapping the second image opens the viewer on it, so the counter reads 2 / 2.
        images.getChildAt(1).findViewById(R.id.img_view).performClick();
        Intent full = nextStarted();
        assertEquals(FullscreenInternalActivity.class.getName(), full.getComponent().getClassName());
        FullscreenInternalActivity viewer = open(FullscreenInternalActivity.class, full);
        assertEquals("2 / 2", ((android.widget.TextView) viewer.findViewById(R.id.page_image)).getText().toString());
    }

    /** A pager rebuilt after rotation or a process restore shows each tab's own page again. */
    @Test
    public void rebuiltPagerKeepsEachPage() {
        ActivityController<ServiceActivity> c = Robolectric.buildActivity(ServiceActivity.class).setup();
        waitFor(() -> ((TabLayout) c.get().findViewById(R.id.tabs)).getTabCount() == 3);
        // Idling lets the pages finish loading before the activity is recreated.
        idle(100);
        c.recreate();
        // After recreate, the FragmentManager holds the pages under the switcher tag made from the
        // pager id and the position, here 1.
        Fragment second = c.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pageView + ":1");
        WebView desc = second.getView().findViewById(R.id.desc);
        // The restored second page must load its own content again, so the wait is for a fresh
        // loadDataWithBaseURL call.
        waitFor(() -> shadowOf(desc).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(desc).getLastLoadDataWithBaseURL().data.contains("ประชาชนใช้สนามได้หลังเวลา 17.00 น."));
    }

    @Test
    public void offlinePageShowsItsAlert() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the activity treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ServiceActivity a = open(ServiceActivity.class, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains(a.getString(R.string.no_internet)));
    }
}
