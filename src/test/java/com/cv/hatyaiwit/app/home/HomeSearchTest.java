/*
 * Drives search end to end through Robolectric. A query typed into the home toolbar's
 * MaterialSearchView starts SearchActivity with a keyword extra. The tests then watch that
 * activity's RecyclerView count, title and footer progress view while it pages, refreshes and
 * searches again. Both tests rely on a first page of 15 rows and on a title that carries the total
 * match count. The first test parses that count with a regex, and the second recovers it by
 * stripping every non-digit.
 */
package com.cv.hatyaiwit.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.search.SearchActivity;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Search from the home toolbar: SearchActivity lists searchList results, pages, refreshes, shows no result. */
public class HomeSearchTest extends AppTest {

    @Test
    public void toolbarSearchListsResultsWithCountPagesRefreshesAndShowsNoResult() {
        MainActivity m = open(MainActivity.class, null);
        ((Toolbar) m.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        MaterialSearchView bar = m.findViewById(R.id.search_view);
        assertTrue(bar.isSearchOpen());
        // The first child of MaterialSearchView is taken as its text field. Sending
        // IME_ACTION_SEARCH to it submits the query the way the keyboard's search key would.
        EditText field = (EditText) bar.getChildAt(0);
        field.setText("กา");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The started Intent is not launched by itself, so it is opened by hand below to deliver
        // the keyword extra to SearchActivity.
        Intent i = nextStarted();
        assertEquals("กา", i.getStringExtra("keyword"));

        SearchActivity s = open(SearchActivity.class, i);
        RecyclerView rv = s.findViewById(R.id.recyclerview);
        waitFor(() -> rv.getAdapter().getItemCount() == 15);
        // matches() must succeed on the whole title before group(1) can be read. The title text is
        // used as the failure message.
        Matcher title = Pattern.compile("ค้นหา \"กา\" พบ (\\d+) รายการ").matcher(s.getTitle());
        assertTrue(s.getTitle().toString(), title.matches());
        int total = Integer.parseInt(title.group(1));
        // A total above 15 means at least a second page exists for the scroll loop below to fetch.
        assertTrue(total > 15);
        // Scrolling to the end asks for the next pages until every result is listed.
        waitFor(() -> {
            // Each round scrolls far past the end, so the end is reached again as new rows arrive.
            rv.scrollBy(0, 10000);
            return rv.getAdapter().getItemCount() == total;
        });

        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read to trigger a refresh without a swipe.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(s.findViewById(R.id.swipeRefreshLayout), "mListener");
        pull.onRefresh();
        // Refresh empties the adapter at once, before the first page comes back.
        assertEquals(0, rv.getAdapter().getItemCount());
        waitFor(() -> rv.getAdapter().getItemCount() == 15);

        MaterialSearchView again = s.findViewById(R.id.search_view);
        again.showSearch();
        // Passing true submits the query, so a new search runs inside the same activity.
        again.setQuery("ไม่มีคำนี้แน่นอน", true);
        waitFor(() -> s.getTitle().toString().equals("ค้นหา \"ไม่มีคำนี้แน่นอน\" พบ 0 รายการ"));
        assertEquals(View.VISIBLE, s.findViewById(R.id.layout_no_result).getVisibility());
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    /** A new search drops the late next page of the one before; scrolling while a page loads asks for it once. */
    @Test
    public void pagesLoadOnceAndNotIntoANewSearch() {
        SearchActivity s = open(SearchActivity.class, new Intent().putExtra("keyword", "กา"));
        RecyclerView rv = s.findViewById(R.id.recyclerview);
        MaterialSearchView bar = s.findViewById(R.id.search_view);
        // progressing2 is the footer indicator shown while a further page loads.
        View more = s.findViewById(R.id.progressing2);
        waitFor(() -> rv.getAdapter().getItemCount() == 15);
        // The list must be laid out before scrollBy can reach its end and start a page load.
        layout(rv);
        rv.scrollBy(0, 10000);
        assertEquals(View.VISIBLE, more.getVisibility());
        bar.showSearch();
        // This new search is submitted while the old search's next page is still pending. The wait
        // below needs both zero rows and the indicator gone.
        bar.setQuery("ไม่มีคำนี้แน่นอน", true);
        waitFor(() -> s.getTitle().toString().endsWith(" พบ 0 รายการ") && more.getVisibility() == View.GONE);
        assertEquals(0, rv.getAdapter().getItemCount());

        bar.setQuery("กา", true);
        waitFor(() -> rv.getAdapter().getItemCount() == 15);
        layout(rv);
        rv.scrollBy(0, 10000);
        assertEquals(View.VISIBLE, more.getVisibility());
        rv.scrollBy(0, -50);
        // Leaving the end and coming back while the page loads hits the load trigger a second
        // time.
        rv.scrollBy(0, 50);
        waitFor(() -> rv.getAdapter().getItemCount() > 15 && more.getVisibility() == View.GONE);
        // The 1.5 s pause lets any duplicate reply arrive before the rows are counted.
        long end = System.currentTimeMillis() + 1500; // time for any further reply
        waitFor(() -> System.currentTimeMillis() > end);
        int total = Integer.parseInt(s.getTitle().toString().replaceAll("\\D", ""));
        // Only one extra page may be appended. For example, a total of 40 gives min(40, 30) = 30
        // rows, while a total of 20 gives 20.
        assertEquals(Math.min(total, 30), rv.getAdapter().getItemCount());
    }
}
