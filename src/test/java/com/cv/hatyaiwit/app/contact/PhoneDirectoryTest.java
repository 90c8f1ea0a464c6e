/*
 * Drives the phone directory in Robolectric through its screens: the category list and its search,
 * the people of one category, one person's detail, and the call. Each screen is opened with the
 * intent that the tap on the screen before it started, so ids travel between screens as they do in
 * the app. A second test checks the category list and a category's people list after a pull to
 * refresh. When the end of either list is reached twice while rows 21-40 load, it loads that page
 * only once.
 */
package com.cv.hatyaiwit.app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.R;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The phone directory: categories and search, the people of a category, a person and the call. */
public class PhoneDirectoryTest extends AppTest {

    @Test
    public void searchCategoryOpenPersonAndCall() {
        ContactActivity a = open(ContactActivity.class, null);
        RecyclerView cats = a.findViewById(R.id.recyclerview);
        // The adapter count is waited on, not the child count, so the check holds however many of
        // the 20 rows fit on screen.
        waitFor(() -> cats.getAdapter().getItemCount() == 20);
        assertTrue(texts(cats).contains("ฝ่ายวิชาการ"));

        // A search with hits after one without shows its rows.
        shadowOf(a).clickMenuItem(R.id.action_search);
        MaterialSearchView search = a.findViewById(R.id.search_view);
        View noResult = a.findViewById(R.id.layout_no_result);
        // A query with no hits is sent first so the no-result view becomes visible, and the search
        // after it must hide that view again.
        search.setQuery("ไม่มีหน่วยงานนี้", true);
        waitFor(() -> noResult.getVisibility() == View.VISIBLE);
        search.setQuery("ฉุกเฉิน", true);
        // One bound child means the filtered list shows only the single matching category.
        waitFor(() -> cats.getChildCount() == 1);
        assertEquals(View.GONE, noResult.getVisibility());
        assertEquals("หน่วยงานฉุกเฉิน\n", texts(cats));
        // The tap goes to the row's inner R.id.list view, which carries the click handler here,
        // not to the row view itself.
        cats.getChildAt(0).findViewById(R.id.list).performClick();
        Intent category = nextStarted();
        // The category id travels as a string extra named cid, and this same intent opens the
        // people list.
        assertEquals("5", category.getStringExtra("cid"));

        ContactListActivity l = open(ContactListActivity.class, category);
        RecyclerView people = l.findViewById(R.id.recyclerview);
        waitFor(() -> people.getChildCount() == 3);
        assertTrue(texts(people).startsWith("เหตุด่วนเหตุร้าย\nตำรวจ\n"));
        people.getChildAt(0).findViewById(R.id.list).performClick();
        Intent person = nextStarted();
        assertEquals(ContactDetailActivity.class.getName(), person.getComponent().getClassName());

        // The permission is granted before the detail screen opens, and the call check then
        // expects ACTION_CALL carrying tel:191.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ContactDetailActivity d = open(ContactDetailActivity.class, person);
        // The detail text loads after the screen opens, so its phone line is waited for before the
        // icon is tapped.
        waitFor(() -> texts(d.findViewById(R.id.show_detail)).contains("โทร.: 191"));
        d.findViewById(R.id.img_tel).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:191", call.getDataString());
    }

    @Test
    public void refreshedListsPageOnToRows21To40() {
        // Paging is checked on the category list first, and its returned list is then used to open
        // the category whose people list needs a second page.
        RecyclerView cats = refreshThenPage(open(ContactActivity.class, null));
        row(cats, 1).findViewById(R.id.list).performClick(); // ฝ่ายวิชาการ: 21 people
        refreshThenPage(open(ContactListActivity.class, nextStarted()));
    }

    /**
     * Checks that after a refresh, reaching the end of a list loads the next page once, and
     * returns the list.
     */
    private static RecyclerView refreshThenPage(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        // The listener is read by reflection from SwipeRefreshLayout's mListener field and called
        // directly, in place of a pull gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(a.findViewById(R.id.swipeRefreshLayout), "mListener").onRefresh();
        // After the refresh the list must hold the first 20 rows again before scrolling starts.
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        // Scrolling far past the end reaches the last row and starts the load of the next page;
        // going back 50 pixels and down again reaches the end a second time.
        rv.scrollBy(0, 100000);
        rv.scrollBy(0, -50);
        rv.scrollBy(0, 100000); // at the end again while rows 21-40 load: no second request for them
        waitFor(() -> rv.getAdapter().getItemCount() >= 21);
        long t = System.currentTimeMillis() + 1000; // a second request's rows would be in by then
        // waitFor is used as a one-second pause, so any duplicate page has time to arrive before
        // the count is checked.
        waitFor(() -> System.currentTimeMillis() > t);
        // Both lists hold 21 rows in all, so one page load gives exactly 21 and a duplicate load
        // would give more.
        assertEquals(21, rv.getAdapter().getItemCount());
        return rv;
    }
}
