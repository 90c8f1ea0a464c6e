/*
 * Checks the school activity list with its grouped headers, row expansion, the tmp_id row that
 * opens itself, and a date-and-word search. It also checks the calendar of coming events, where
 * the running activity leads with a larger image, the countdown, share and detail. The row helper
 * finds an activity by text by scrolling the list one position at a time, because a RecyclerView
 * binds view holders only for rows near the screen. The failure-and-refresh case reuses the
 * scenario from TravelTest.
 */
package com.cv.hatyaiwit.app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.calendar.CalendarActivity;
import com.cv.hatyaiwit.app.main.DetailActivity;
import com.cv.hatyaiwit.app.travel.TravelTest;
import java.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** School activities (grouped list, search) and the calendar of coming events. */
public class EventsTest extends AppTest {
    /**
     * Scrolls to each adapter position and idles so that row is bound before
     * findViewHolderForAdapterPosition reads it. Returns the first row whose text contains the
     * given text, or fails the test.
     */
    static View row(RecyclerView list, String text) {
        idle(100);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(100);
            View v = list.findViewHolderForAdapterPosition(i).itemView;
            if (texts(v).contains(text)) return v;
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void activitiesGroupedExpandTmpIdAndSearch() {
        // A row of the activity tab sends the activity's id as tmp_id.
        EventsActivity a = open(EventsActivity.class, new Intent().putExtra("tmp_id", "3"));
        RecyclerView list = a.findViewById(R.id.recyclerview);
        // The adapter is checked for null before its count, and ten activities are expected.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        idle(100);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // Each header must end with a four-digit year beginning with 25.
        assertTrue(((TextView) first.findViewById(R.id.header)).getText().toString().matches(".+ 25\\d\\d"));
        // The tmp_id row opens itself half a second after it is shown.
        row(list, "สัปดาห์วิทยาศาสตร์");
        idle(600);
        // The row is looked up again after the wait rather than reused, since scrolling may have
        // rebound its view.
        View science = row(list, "สัปดาห์วิทยาศาสตร์");
        assertEquals(View.VISIBLE, science.findViewById(R.id.sub_block).getVisibility());
        assertTrue(texts(science).contains("อาคาร 3"));

        // Tapping another row opens it and closes the first.
        row(list, "ค่ายลูกเสือ ม.1").findViewById(R.id.toggleHead).performClick();
        // After the tap, the scout camp row must show its detail line and the science row's
        // sub_block must be gone.
        idle(100);
        assertTrue(texts(row(list, "ค่ายลูกเสือ ม.1")).contains("ค่ายลูกเสือประจำจังหวัด"));
        assertEquals(View.GONE, row(list, "สัปดาห์วิทยาศาสตร์").findViewById(R.id.sub_block).getVisibility());

        // Search: today to 60 days on, places with "หอประชุม".
        a.findViewById(R.id.calendar_search).performClick();
        EventsSearchActivity s = open(EventsSearchActivity.class, nextStarted());
        // Only the end date is changed; DatePickerDialog months are zero-based, so the month value
        // is reduced by one.
        s.findViewById(R.id.end_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate to = LocalDate.now().plusDays(60);
        picker.updateDate(to.getYear(), to.getMonthValue() - 1, to.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        ((EditText) s.findViewById(R.id.search_word)).setText("หอประชุม");
        s.findViewById(R.id.search_btn).performClick();
        // Tapping search finishes the search screen and starts the list with the criteria as
        // extras.
        assertTrue(s.isFinishing());
        Intent search = nextStarted();
        // The end date is sent as LocalDate.toString gives it, for example 2026-03-01 for the
        // first of March 2026.
        assertEquals(to.toString(), search.getStringExtra("search_by_end_date"));

        EventsActivity found = open(EventsActivity.class, search);
        RecyclerView results = found.findViewById(R.id.recyclerview);
        View progress = found.findViewById(R.id.progressBar);
        // The progress bar going away marks that the search results have loaded.
        waitFor(() -> results.getAdapter() != null && progress.getVisibility() == View.GONE);
        StringBuilder shown = new StringBuilder();
        // Rows are bound one at a time by scrolling, so text from every result is gathered, not
        // only the rows on screen.
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            results.scrollToPosition(i);
            idle(100);
            shown.append(texts(results.findViewHolderForAdapterPosition(i).itemView));
        }
        // Two events in range whose place matches must appear; two others must not.
        assertTrue(shown.toString(), shown.toString().contains("กิจกรรมวันคริสต์มาส"));
        assertTrue(shown.toString().contains("วันครู"));
        assertFalse(shown.toString().contains("ปัจฉิมนิเทศ ม.6"));
        assertFalse(shown.toString().contains("กีฬาสีภายใน"));
    }

    @Test
    public void rowsKeepFromAndPlaceAfterOneWithout() {
        EventsActivity a = open(EventsActivity.class, null);
        RecyclerView list = a.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        // The first event has neither line (วันครู has no "from"); rows scrolled to later reuse its view.
        for (int i = 0; i < 10; i++) {
            // This overload takes a position. Rows whose layout has no from view are skipped.
            View v = row(list, i), from = v.findViewById(R.id.from);
            boolean without = texts(v).contains("วันลอยกระทง") || texts(v).contains("วันครู");
            // VISIBLE is 0 and GONE is 8, so the OR of the two visibilities is VISIBLE only when
            // both lines show. For example, from GONE with place VISIBLE gives 8 | 0 = 8, which is
            // GONE.
            if (from != null) assertEquals(texts(v), without ? View.GONE : View.VISIBLE, from.getVisibility() | v.findViewById(R.id.place).getVisibility());
        }
    }

    @Test
    public void calendarFirstLargeTodayRowsOpenDetailAndShare() {
        CalendarActivity a = open(CalendarActivity.class, null);
        RecyclerView list = a.findViewById(R.id.recyclerview);
        // The calendar must bind its ten events before the first two rows are compared.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        idle(100);
        View first = list.findViewHolderForAdapterPosition(0).itemView, second = list.findViewHolderForAdapterPosition(1).itemView;
        // The running activity comes first, large, marked "today"; the next shows its countdown.
        assertEquals("สัปดาห์วิทยาศาสตร์", ((TextView) first.findViewById(R.id.subject)).getText().toString());
        // The running activity's image must be taller than the next row's.
        assertTrue(first.findViewById(R.id.img).getHeight() > second.findViewById(R.id.img).getHeight());
        assertEquals("วันนี้", ((TextView) first.findViewById(R.id.countdown)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.nottoday).getVisibility());
        assertTrue(((TextView) first.findViewById(R.id.date)).getText().toString().startsWith("วันนี้ - "));
        assertEquals("กิจกรรมวันคริสต์มาส", ((TextView) second.findViewById(R.id.subject)).getText().toString());
        // The second event shows a countdown of 7 and its nottoday view, unlike the first row.
        assertEquals("7", ((TextView) second.findViewById(R.id.countdown)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.nottoday).getVisibility());

        second.findViewById(R.id.action_share).performClick();
        // The share tap starts a chooser, and the shared intent is read from its EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/page/activity/4"));

        // Tapping the row opens DetailActivity; its subject loads after the screen opens, so a
        // non-empty subject is waited for.
        second.findViewById(R.id.list).performClick();
        DetailActivity d = open(DetailActivity.class, nextStarted());
        TextView subj = d.findViewById(R.id.subj);
        waitFor(() -> subj.getText().length() > 0);
        assertEquals("รายละเอียดกิจกรรม", d.getTitle());
        assertEquals("กิจกรรมวันคริสต์มาส", subj.getText().toString());
    }

    /** A failed page ends loading; a pull to refresh drops the page still loading. */
    @Test
    public void failedPageThenRefresh() throws InterruptedException {
        // Runs TravelTest's failed-page and refresh scenario on the activity list.
        TravelTest.pageFailsThenRefresh(open(EventsActivity.class, null));
    }
}
