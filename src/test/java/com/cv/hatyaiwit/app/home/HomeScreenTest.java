/*
 * Checks the home screen built from server tables, with a tall screen qualifier so that the whole
 * home lays out. The main test walks the announcement, the icon row, the banner pager and the
 * news, activity, gallery and video tabs. In each tab it clicks a row and the last row's more
 * button, then reads the Intent that was fired. Other tests use private AppServer instances to
 * cover emptied tables and a home destroyed before its replies land, and one checks the push-topic
 * move. list finds a tab's fragment by class and waits for its rows.
 */
package com.cv.hatyaiwit.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.FullscreenOneActivity;
import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.main.fragment.ActivityFragment;
import com.cv.hatyaiwit.app.main.fragment.GalleryFragment;
import com.cv.hatyaiwit.app.main.fragment.NewsFragment;
import com.cv.hatyaiwit.app.main.fragment.NewsFragment2;
import com.cv.hatyaiwit.app.main.fragment.NewsFragment3;
import com.cv.hatyaiwit.app.main.fragment.VideoFragment;
import com.cv.hatyaiwit.app.news.NewsActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import server.AppServer;

/** The home screen filled from the server: announcements, icons, banner, the tabs and their rows. */
@Config(qualifiers = "w360dp-h1600dp")
public class HomeScreenTest extends AppTest {

    @Test
    public void homeShowsServerContentAndEachPartOpensItsScreen() {
        Context ctx = RuntimeEnvironment.getApplication();
        // With the app's notifications disabled the home must show its setNoti row; in the
        // empty-table test they stay enabled and that row is gone.
        shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MainActivity m = open(MainActivity.class, null);
        assertEquals(View.VISIBLE, m.findViewById(R.id.setNoti).getVisibility());

        TextView announce = m.findViewById(R.id.announce);
        waitFor(() -> announce.getText().toString().contains("ยินดีต้อนรับ"));
        assertTrue(announce.getText().toString().contains("ขอเชิญผู้ปกครองร่วมประชุม"));

        // Icon row: the five icons the home asks for, each opening its screen.
        RecyclerView icons = m.findViewById(R.id.rv_icon);
        waitFor(() -> icons.getAdapter() != null && icons.getAdapter().getItemCount() == 5);
        // The targets follow the order in which the icons come back, so index 0 is the news
        // screen, whose Intent is kept for the title check below.
        String[] targets = {"news.NewsActivity", "calendar.CalendarActivity", "food.FoodActivity", "contactus.FollowContactusActivity", "aboutus.BoardActivity"};
        Intent news = null;
        for (int i = 0; i < 5; i++) {
            row(icons, i).findViewById(R.id.list).performClick();
            Intent it = nextStarted();
            assertEquals("com.cv.hatyaiwit.app." + targets[i], it.getComponent().getClassName());
            if (i == 0) news = it;
        }
        assertEquals("ข่าวสาร", ((TextView) row(icons, 0).findViewById(R.id.subject)).getText().toString());
        assertEquals("ข่าวสารความเคลื่อนไหว", open(NewsActivity.class, news).getSupportActionBar().getTitle().toString());

        // Banner: a linked banner opens the browser, one without a link shows its image full screen.
        ViewPager pager = m.findViewById(R.id.pager_hilight);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        // Child 0 is the banner without a link and child 1 a linked one, so the first opens the
        // image full screen and the second hands its address to a browser.
        pager.getChildAt(0).performClick();
        Intent full = nextStarted();
        assertEquals(FullscreenOneActivity.class.getName(), full.getComponent().getClassName());
        // Only the end of the path is compared, which leaves out whatever base comes before it.
        assertTrue(full.getStringExtra("file_path").endsWith("/img/banner-1.png"));
        pager.getChildAt(1).performClick();
        assertEquals("https://www.example.org/admission", nextStarted().getDataString());

        // News tabs: each lists its category; a row opens its detail, "more" the list of that category.
        Class<?>[] newsTabs = {NewsFragment.class, NewsFragment2.class, NewsFragment3.class};
        // Tab t lists news category t + 2, so its more row must pass cid "2", "3" or "4" for t of
        // 0, 1 or 2.
        for (int t = 0; t < 3; t++) {
            ((TabLayout) m.findViewById(R.id.tabs)).getTabAt(t).select();
            RecyclerView rv = list(m, newsTabs[t]);
            row(rv, 0).findViewById(R.id.list).performClick();
            Intent detail = nextStarted();
            assertEquals("newsDetail", detail.getStringExtra("fn_name"));
            assertEquals("รายละเอียดข่าว", detail.getStringExtra("title"));
            // The last row of each tab list is the more row rather than a news item.
            row(rv, rv.getAdapter().getItemCount() - 1).findViewById(R.id.more).performClick();
            Intent more = nextStarted();
            assertEquals(NewsActivity.class.getName(), more.getComponent().getClassName());
            assertEquals(String.valueOf(t + 2), more.getStringExtra("cid"));
        }

        // Activity tab: a row expands that activity in the events list; "more" opens the list.
        RecyclerView acts = list(m, ActivityFragment.class);
        row(acts, 0).findViewById(R.id.list).performClick();
        Intent ev = nextStarted();
        assertEquals("com.cv.hatyaiwit.app.events.EventsActivity", ev.getComponent().getClassName());
        // tmp_id names the activity to expand; the more row's Intent must carry none, so the
        // events list opens as a whole.
        assertTrue(ev.hasExtra("tmp_id"));
        row(acts, acts.getAdapter().getItemCount() - 1).findViewById(R.id.more).performClick();
        assertFalse(nextStarted().hasExtra("tmp_id"));

        // Gallery and video tabs.
        RecyclerView gal = list(m, GalleryFragment.class);
        row(gal, 0).findViewById(R.id.list).performClick();
        assertEquals("galleryDetail", nextStarted().getStringExtra("fn_name"));
        row(gal, gal.getAdapter().getItemCount() - 1).findViewById(R.id.more).performClick();
        // The gallery more row passes an empty string as cid, not a missing extra.
        assertEquals("", nextStarted().getStringExtra("cid"));
        ((TabLayout) m.findViewById(R.id.tabs3)).getTabAt(1).select();
        RecyclerView vid = list(m, VideoFragment.class);
        row(vid, 0).findViewById(R.id.list).performClick();
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        row(vid, vid.getAdapter().getItemCount() - 1).findViewById(R.id.more).performClick();
        assertEquals("com.cv.hatyaiwit.app.video.VideoActivity", nextStarted().getComponent().getClassName());

        // The banner slides by itself (first change after 3 s + 8 s).
        waitFor(() -> pager.getCurrentItem() == 1);
    }

    /** The banner timer ends with the home screen, and a banner reply that lands after that starts no slideshow. */
    @Test
    public void closedHomeStopsItsBannerTimer() {
        AppServer own = AppServer.start(0);
        System.setProperty("app.server", own.baseUrl());
        ActivityController<MainActivity> c;
        synchronized (own) { // the stand-in answers under this lock, so every reply waits for the close
            c = Robolectric.buildActivity(MainActivity.class).setup();
            // The whole lifecycle up to destroy runs while the lock is held, so every reply, the
            // banner reply included, is handled only after the home is gone.
            c.pause().stop().destroy();
        }
        // The late banner reply still makes the banner row visible, so waiting for it shows that
        // the reply was handled after destroy.
        waitFor(() -> c.get().findViewById(R.id.banner).getVisibility() == View.VISIBLE);
        own.stop();
        // The private timer field is read by reflection; java.util.Timer throws
        // IllegalStateException from schedule once cancelled, which proves that closing the home
        // cancelled it.
        Timer t = ReflectionHelpers.getField(c.get(), "timer");
        assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() { public void run() {} }, 1000));
    }

    /** An empty announcement table gives the default text; empty icon and banner tables hide their rows. */
    @Test
    public void emptyTablesShowDefaultTextAndHideRows() {
        AppServer own = AppServer.start(0);
        try {
            // The three tables are removed outright, so the home gets no message, icon or banner
            // rows at all.
            for (String t : new String[]{"message", "icon", "banner"}) own.tables().remove(t);
            System.setProperty("app.server", own.baseUrl());
            MainActivity m = open(MainActivity.class, null);
            TextView announce = m.findViewById(R.id.announce);
            // Waiting on all three conditions at once keeps the assertions from running before the
            // last of the three replies is handled.
            waitFor(() -> announce.getText().length() > 0 && m.findViewById(R.id.icon).getVisibility() == View.GONE
                    && m.findViewById(R.id.banner).getVisibility() == View.GONE);
            assertEquals(m.getString(R.string.announce_default), announce.getText().toString());
            assertEquals(View.GONE, m.findViewById(R.id.setNoti).getVisibility());
        } finally {
            own.stop();
        }
    }

    /** Push topics: the home leaves "news" and joins "news_android". */
    @Test
    public void homeMovesPushTopicToAndroid() {
        // The topics are reset first, so the home itself must leave the old topic and join the new
        // one, whatever state earlier tests left behind.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("com.cv.hatyaiwit.news_android");
        FirebaseMessaging.getInstance().subscribeToTopic("com.cv.hatyaiwit.news");
        open(MainActivity.class, null);
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("com.cv.hatyaiwit.news"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("com.cv.hatyaiwit.news_android"));
    }

    /**
     * Searches the fragments currently added to the home for the first instance of tab, waits
     * until its list has at least one row, and fails the test by naming the tab when none is
     * found.
     */
    static RecyclerView list(MainActivity m, Class<?> tab) {
        for (Fragment f : m.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                RecyclerView rv = f.getView().findViewById(R.id.recyclerview);
                waitFor(() -> rv.getAdapter().getItemCount() > 0);
                return rv;
            }
        }
        throw new AssertionError("no tab " + tab.getSimpleName());
    }
}
