/*
 * Exercises the list screens reached from the home drawer (gallery, news, video and the five
 * sides) against the server named by the app.server property. Three shared helpers do the
 * navigation: drawer taps a menu item and returns the Intent it fired, list waits for an exact row
 * count with a bound first row, and title reads the toolbar. Several tests point app.server at a
 * private AppServer or at a delaying proxy and stop it in finally. Together they check paging,
 * sharing, offline starts, failed first pages, and that a first page is counted once.
 */
package com.cv.hatyaiwit.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.fiveside.FiveSideActivity;
import com.cv.hatyaiwit.app.main.DetailTravelActivity;
import com.cv.hatyaiwit.app.news.NewsActivity;
import com.cv.hatyaiwit.app.video.VideoActivity;
import com.sun.net.httpserver.HttpServer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Executors;
import org.junit.Test;
import server.AppServer;

/** Galleries, videos and the five sides, each reached from the home screen's drawer. */
public class GalleryTest extends AppTest {
    /** Picks a drawer item on the home screen and returns the screen it starts. */
    public static Intent drawer(Activity home, int item) {
        // Draining Intents left queued by earlier steps makes the following nextStarted return the
        // one this menu item fired, not a stale one.
        while (nextStarted() != null) { }
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return nextStarted();
    }

    /**
     * Waits until the adapter exists, holds exactly rows items and position 0 has a bound view
     * holder, so callers can click row 0 straight away.
     */
    public static RecyclerView list(Activity a, int rows) {
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows && rv.findViewHolderForAdapterPosition(0) != null);
        return rv;
    }

    static String title(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString();
    }

    @Test
    public void galleryByCategoryPagesSharesAndOpensDetail() {
        Intent i = drawer(open(MainActivity.class, null), R.id.nav_gallery2);
        GalleryActivity a = open(GalleryActivity.class, i);
        Spinner spinner = a.findViewById(R.id.spinner);
        RecyclerView rv = list(a, 5);
        assertEquals("กิจกรรมจากกลุ่มสาระ", title(a));
        assertEquals("กิจกรรมจากกลุ่มสาระ", spinner.getSelectedItem());
        assertEquals(2, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());

        View first = row(rv, 0);
        first.findViewById(R.id.action_share).performClick();
        // The share button starts a chooser, so the ACTION_SEND Intent being checked is carried in
        // the chooser's EXTRA_INTENT extra.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("นิทรรศการสัปดาห์วิทยาศาสตร์", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the app.server base with page/gallery/ and the album id appended, so
        // album 1 gives page/gallery/1 after the base.
        assertEquals(System.getProperty("app.server") + "page/gallery/1", send.getStringExtra(Intent.EXTRA_TEXT));

        first.performClick();
        Intent detail = nextStarted();
        assertEquals(DetailTravelActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("id", 0));
        assertEquals("galleryDetail", detail.getStringExtra("fn_name"));
        assertEquals("ภาพกิจกรรม", detail.getStringExtra("title"));

        // An empty category, then "all": 12 albums, 10 a page.
        spinner.setSelection(4);
        waitFor(() -> a.findViewById(R.id.show_status).getVisibility() == View.VISIBLE);
        spinner.setSelection(0);
        list(a, 10);
        assertTrue(rv.isShown());
        // Scrolling far past the end asks for the next page, and the count must then grow from 10
        // to 12, adding the last two albums.
        rv.scrollBy(0, 100000);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
    }

    /** A list screen opened offline loads once retry is tapped online (the same retry line in every list screen). */
    @Test
    public void openedOfflineLoadsOnRetryOnline() {
        MainActivity home = open(MainActivity.class, null);
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        GalleryActivity a = open(GalleryActivity.class, drawer(home, R.id.nav_gallery2));
        assertEquals(a.getString(R.string.no_internet), ((TextView) a.findViewById(R.id.text_status)).getText().toString());
        shadowOf(cm).setActiveNetworkInfo(online);
        a.findViewById(R.id.retry).performClick();
        list(a, 5);
    }

    /** With no categories on the server, the gallery and the news list request their first page once. */
    @Test
    public void withoutCategoriesEachRowShowsOnce() {
        // A private server is started so that removing its category tables affects no other test.
        AppServer own = AppServer.start(0);
        try {
            // With the gallery and news entries removed from the categories table, both screens
            // get no categories from the server.
            for (String t : new String[]{"gallery", "news"}) own.tables().getAsJsonObject("categories").remove(t);
            System.setProperty("app.server", own.baseUrl());
            MainActivity home = open(MainActivity.class, null);
            RecyclerView albums = list(open(GalleryActivity.class, drawer(home, R.id.nav_gallery2)), 5);
            RecyclerView news = list(open(NewsActivity.class, drawer(home, R.id.nav_news2)), 5);
            long end = System.currentTimeMillis() + 2000; // time for any further reply
            waitFor(() -> System.currentTimeMillis() > end);
            // Still 5 after the two-second wait shows that no further reply appended the first
            // page again.
            assertEquals(5, albums.getAdapter().getItemCount());
            assertEquals(5, news.getAdapter().getItemCount());
        } finally {
            own.stop();
        }
    }

    /** A server in front of the stand-in whose replies to paths matching slow come half a second late. */
    static HttpServer lateServer(String slow) throws Exception {
        // The current base is read before the caller changes app.server, so the proxy keeps
        // forwarding to the original server.
        String to = System.getProperty("app.server");
        // Port 0 on loopback lets the system pick a free port, which callers read back through
        // getAddress.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a delayed reply sleep without holding up other requests, so the
        // categories reply can overtake the slowed list replies.
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", ex -> {
            // The request URI begins with a slash and the base ends with one, so substring(1)
            // joins them with a single slash and keeps any query string.
            HttpURLConnection c = (HttpURLConnection) new URL(to + ex.getRequestURI().toString().substring(1)).openConnection();
            // Writing the request body makes HttpURLConnection send the forwarded request as a
            // POST carrying the app's original body.
            c.setDoOutput(true);
            c.getOutputStream().write(ex.getRequestBody().readAllBytes());
            byte[] body = c.getInputStream().readAllBytes();
            // The delay comes after the upstream reply has been read in full, so only delivery to
            // the app is late; an interrupt just cuts the sleep short.
            if (ex.getRequestURI().getPath().matches(slow)) try { Thread.sleep(500); } catch (InterruptedException e) { }
            // The status is always 200, and the body length is given up front.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s.start();
        return s;
    }

    /** Categories arrive before the first page: the spinner's first selection does not add that page twice. */
    @Test
    public void lateFirstPageShowsOnce() throws Exception {
        // Only the gallery and news list paths are slowed, so the categories reply lands first and
        // the spinner's first selection happens before the first page arrives.
        HttpServer late = lateServer(".*/(gallery|news)List");
        try {
            System.setProperty("app.server", "http://127.0.0.1:" + late.getAddress().getPort() + "/");
            // Both screens are created when the array is built, before the loop, so their requests
            // run side by side while each waits its own two seconds.
            for (Activity a : new Activity[]{open(GalleryActivity.class, new Intent().putExtra("cid", "2")),
                    open(NewsActivity.class, new Intent().putExtra("cid", "2"))}) {
                long end = System.currentTimeMillis() + 2000; // time for both first-page replies
                // The condition calls idle(100) on each check, so queued work keeps running while
                // the time passes.
                waitFor(() -> { idle(100); return System.currentTimeMillis() > end; });
                assertEquals(5, ((RecyclerView) a.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
            }
        } finally {
            // stop(0) closes the proxy without waiting for open exchanges.
            late.stop(0);
        }
    }

    /** A failed first page hides the progress bar and shows the no-internet status. */
    @Test
    public void failedFirstPageEndsLoading() {
        serverDown(() -> {
            for (Class<? extends Activity> c : Arrays.asList(FiveSideActivity.class, GalleryActivity.class, NewsActivity.class)) {
                // Each screen gets cid 3; with the server down its first page fails, and the
                // progress bar must still end up gone.
                Activity a = open(c, new Intent().putExtra("cid", "3"));
                waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
                assertEquals(a.getString(R.string.no_internet), ((TextView) a.findViewById(R.id.text_status)).getText().toString());
            }
        });
    }

    @Test
    public void videoGridOpensTheVideoAddress() {
        VideoActivity a = open(VideoActivity.class, drawer(open(MainActivity.class, null), R.id.nav_video));
        RecyclerView rv = list(a, 10);
        assertEquals("วิดีโอ", title(a));
        assertEquals(2, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        row(rv, 0).performClick();
        Intent watch = nextStarted();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("https://video.example/watch/sci-week", watch.getDataString());
    }

    @Test
    public void sideListsItsAlbumsAndOpensDetail() {
        FiveSideActivity a = open(FiveSideActivity.class, drawer(open(MainActivity.class, null), R.id.firstside));
        RecyclerView rv = list(a, 2);
        assertEquals("ด้านนักเรียน", title(a));
        View first = row(rv, 0);
        // The subject text ends with a newline.
        assertEquals("สภานักเรียนพบผู้บริหาร\n", texts(first.findViewById(R.id.subject)));
        first.performClick();
        Intent detail = nextStarted();
        assertEquals(DetailTravelActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("fiveSideDetail", detail.getStringExtra("fn_name"));
        assertEquals("ด้านนักเรียน", detail.getStringExtra("title"));
    }
}
