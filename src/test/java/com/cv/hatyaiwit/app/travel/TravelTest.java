/*
 * Drives the travel, food and OTOP list screens and the travel detail screen under Robolectric,
 * against the server named by the app.server system property, and checks the intents that each tap
 * starts. cards is the shared walk. It opens a screen from a given start intent, likes and
 * bookmarks the first card, reopens the screen to see both kept, and undoes them. It then checks
 * the comment, share and detail intents, whose keys and URLs come from the table name. The three
 * card tests differ only in how the screen is reached and in the expected texts, and
 * failedPageThenRefresh runs pageFailsThenRefresh on each of the three screens.
 */
package com.cv.hatyaiwit.app.travel;

import static com.cv.hatyaiwit.app.gallery.GalleryTest.drawer;
import static com.cv.hatyaiwit.app.gallery.GalleryTest.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.food.FoodActivity;
import com.cv.hatyaiwit.app.main.CommentActivity;
import com.cv.hatyaiwit.app.main.DetailTravelActivity;
import com.cv.hatyaiwit.app.otop.OtopActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Travel, food and OTOP cards (like, bookmark, comment, share, detail) and the travel detail. */
public class TravelTest extends AppTest {

    /**
     * Gives the drawable resource id that the ImageView with this id was created from, read
     * through its Robolectric shadow, so that icons can be compared with R.drawable constants; the
     * view must be an ImageView or the cast fails.
     */
    static int drawable(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Runs every action of the first card, reopening the screen to see the kept like and bookmark. */
    static Intent cards(Class<? extends Activity> cls, Intent start, String table, String title, String subject) {
        // Only the first card is used; its id is 1, and every expected key and URL below relies on
        // that.
        View card = row(list(open(cls, start), 10), 0);
        TextView likes = card.findViewById(R.id.like_count);
        int before = Integer.parseInt(likes.getText().toString());
        card.findViewById(R.id.block_like).performClick();
        // The count is awaited rather than read at once, because it changes only after the like
        // request returns; before stays the base for both count checks.
        waitFor(() -> likes.getText().toString().equals(String.valueOf(before + 1)));
        card.findViewById(R.id.bookmark).performClick();

        // Reopening the screen builds the list again, so the active icons here show that the like
        // and bookmark were kept and not only drawn on the old card.
        View again = row(list(open(cls, start), 10), 0);
        assertEquals(R.drawable.like_active, drawable(again, R.id.action_like));
        assertEquals(R.drawable.ic_bookmark_active, drawable(again, R.id.bookmark));
        TextView likes2 = again.findViewById(R.id.like_count);
        again.findViewById(R.id.block_like).performClick();
        // A second tap on the kept like brings the count back to the value read first, so the
        // earlier like was counted exactly once.
        waitFor(() -> likes2.getText().toString().equals(String.valueOf(before)));
        assertEquals(R.drawable.ic_heart, drawable(again, R.id.action_like));
        again.findViewById(R.id.bookmark).performClick();
        assertEquals(R.drawable.ic_bookmark, drawable(again, R.id.bookmark));

        again.findViewById(R.id.block_comment).performClick();
        Intent comment = nextStarted();
        assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
        // The comment extras follow table-id, so for the travel table uploadKey is travel-1 and
        // tid is the id alone.
        assertEquals(table + "-1", comment.getStringExtra("uploadKey"));
        assertEquals("1", comment.getStringExtra("tid"));

        again.findViewById(R.id.action_share).performClick();
        // The started intent carries the send intent inside its EXTRA_INTENT extra, as a chooser
        // does, so the subject and text are read from the inner intent.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text is the server address plus page/table/id, for example page/otop/1 for the
        // OTOP card.
        assertEquals(System.getProperty("app.server") + "page/" + table + "/1", send.getStringExtra(Intent.EXTRA_TEXT));

        // Tapping the card itself, outside its buttons, opens the detail; fn_name is the table
        // name plus Detail, such as foodDetail.
        again.performClick();
        Intent detail = nextStarted();
        assertEquals(DetailTravelActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("id", 0));
        assertEquals(table + "Detail", detail.getStringExtra("fn_name"));
        assertEquals(title, detail.getStringExtra("title"));
        // The comment intent is returned so that a caller can check extras that only its own
        // screen sends.
        return comment;
    }

    @Test
    public void travelCards() {
        // The intent that the travel drawer item started becomes the start intent for cards.
        cards(TravelActivity.class, drawer(open(MainActivity.class, null), R.id.nav_travel), "travel", "สถานที่ท่องเที่ยว", "ตลาดน้ำคลองแห");
    }

    @Test
    public void foodCardsFromTheHomeIcon() {
        MainActivity home = open(MainActivity.class, null);
        RecyclerView icons = home.findViewById(R.id.rv_icon);
        // Waits until the icon list is bound and has a holder for the third icon, which row 2
        // below needs.
        waitFor(() -> icons.getAdapter() != null && icons.findViewHolderForAdapterPosition(2) != null);
        // Takes started intents until none is left, so the next nextStarted call gives the one
        // from the icon tap.
        while (nextStarted() != null) { }
        row(icons, 2).performClick(); // "ร้านอาหาร"
        cards(FoodActivity.class, nextStarted(), "food", "รายละเอียดร้านอาหาร", "ข้าวมันไก่ตอน ร้านป้าใจ");
    }

    @Test
    public void otopCards() {
        Intent comment = cards(OtopActivity.class, drawer(open(MainActivity.class, null), R.id.nav_otop), "otop", "สินค้า OTOP", "ผ้าบาติกลายดอกไม้");
        // Only the OTOP screen is expected to add a title_name extra to the comment intent.
        assertEquals("สินค้า OTOP", comment.getStringExtra("title_name"));
    }

    /** An item the server does not have: the loading dialog closes. */
    @Test
    public void missingDetailEndsLoading() {
        // Asks for id 999. The dialog taken right after open is the loading dialog, and the test
        // passes once it stops showing.
        open(DetailTravelActivity.class, new Intent().putExtra("id", 999).putExtra("title", "สถานที่ท่องเที่ยว").putExtra("fn_name", "travelDetail"));
        Dialog d = ShadowDialog.getLatestDialog();
        waitFor(() -> !d.isShowing());
    }

    /** A like's new count stays when the row is bound again; a failed like request or a reply that is not JSON changes nothing. */
    @Test
    public void likeCountKeptOnRebindAndFailedLikeIgnored() {
        open(MainActivity.class, null);
        for (Class<? extends Activity> cls : java.util.Arrays.asList(TravelActivity.class, FoodActivity.class, OtopActivity.class)) {
            RecyclerView rv = list(open(cls, null), 10);
            TextView likes = row(rv, 0).findViewById(R.id.like_count);
            String before = likes.getText().toString();
            row(rv, 0).findViewById(R.id.block_like).performClick();
            waitFor(() -> !likes.getText().toString().equals(before));
            String after = likes.getText().toString();
            // notifyItemChanged makes the adapter bind row 0 again, so a rebind that showed the
            // count from before the like would fail the next check.
            rv.getAdapter().notifyItemChanged(0);
            assertEquals(after, ((TextView) row(rv, 0).findViewById(R.id.like_count)).getText().toString());
            // A failed or unreadable like gives nothing to wait for, so this action taps and then
            // simply lets one second of wall-clock time pass.
            Runnable like = () -> {
                row(rv, 0).findViewById(R.id.block_like).performClick();
                long end = System.currentTimeMillis() + 1000;
                waitFor(() -> System.currentTimeMillis() > end);
            };
            serverDown(like);
            serverAt(System.getProperty("app.server") + "file/", like); // a text reply, not JSON
            // After both failed attempts the count must still be the one from the successful like.
            assertEquals(after, ((TextView) row(rv, 0).findViewById(R.id.like_count)).getText().toString());
        }
    }

    @Test
    public void detailShowsTheItemAndHandsItsPointToMaps() {
        open(MainActivity.class, null);
        View card = row(list(open(TravelActivity.class, null), 10), 0);
        card.performClick();
        DetailTravelActivity a = open(DetailTravelActivity.class, nextStarted());
        TextView subj = a.findViewById(R.id.subj);
        // The subject is filled only once the detail request returns, so it is awaited before any
        // field is read.
        waitFor(() -> subj.getText().length() > 0);
        assertEquals("สถานที่ท่องเที่ยว", a.getTitle());
        assertEquals("ตลาดน้ำคลองแห", subj.getText().toString());
        assertEquals("20 พ.ย. 2569", ((TextView) a.findViewById(R.id.date)).getText().toString());
        assertEquals("ตลาดน้ำยามเย็น มีอาหารพื้นเมืองให้เลือกมากมาย", ((TextView) a.findViewById(R.id.desc)).getText().toString().trim());
        assertEquals(3, ((ViewPager) a.findViewById(R.id.pager_img)).getAdapter().getCount());
        assertEquals("1/3", ((TextView) a.findViewById(R.id.img_count)).getText().toString());

        RecyclerView files = a.findViewById(R.id.recycler_download);
        waitFor(() -> files.findViewHolderForAdapterPosition(0) != null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.show_file).getVisibility());
        // The file row's text must begin with the file name and a space; the rest of the row is
        // not checked.
        assertTrue(texts(row(files, 0)).startsWith("แผนที่ตลาดน้ำ.pdf "));
        row(files, 0).performClick();
        // Tapping the file opens the server's file/ address built from table, item id and file
        // number, here travel-1-1.pdf.
        assertEquals(System.getProperty("app.server") + "file/travel-1-1.pdf", nextStarted().getDataString());

        a.findViewById(R.id.action_share_detail).performClick();
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(System.getProperty("app.server") + "page/travel/1"));

        a.findViewById(R.id.action_navigation).performClick();
        Intent maps = nextStarted();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The navigation intent carries the item's coordinates as latitude,longitude in a
        // google.navigation URI.
        assertEquals("google.navigation:q=7.0437,100.5015", maps.getDataString());

        // The like and comment panels are offered and work.
        assertEquals(View.VISIBLE, a.findViewById(R.id.detail_love).getVisibility() | a.findViewById(R.id.detail_comment).getVisibility());
        // The check above passes only if both panels are VISIBLE, since VISIBLE is 0 and an OR
        // with GONE (8) or INVISIBLE (4) is nonzero. A tap then raises the count by one, and a
        // second tap restores it.
        TextView likes = a.findViewById(R.id.like_count_detail);
        String before = likes.getText().toString();
        a.findViewById(R.id.detail_love).performClick();
        waitFor(() -> likes.getText().toString().equals(String.valueOf(Integer.parseInt(before) + 1)));
        a.findViewById(R.id.detail_love).performClick();
        waitFor(() -> likes.getText().toString().equals(before));
        a.findViewById(R.id.detail_comment).performClick();
        Intent comment = nextStarted();
        assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals("travel-1", comment.getStringExtra("uploadKey"));
    }

    /** A failed page hides the bar and a later scroll asks again; a pull to refresh drops the page still on its way. */
    public static void pageFailsThenRefresh(Activity a) throws InterruptedException {
        RecyclerView rv = list(a, 10);
        View bar = a.findViewById(R.id.progressBar);
        serverDown(() -> {
            // Scrolling far past the end asks for the next page while the server is down; the bar
            // turning GONE shows that the failed request ended loading.
            rv.scrollBy(0, 100000);
            waitFor(() -> bar.getVisibility() == View.GONE);
        });
        // Scrolling back up and down again, with the server up now, asks for the same page once
        // more.
        rv.scrollBy(0, -100000);
        rv.scrollBy(0, 100000);
        Thread.sleep(1500); // the second page's reply is queued
        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, in place of a pull gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(a.findViewById(R.id.swipeRefreshLayout), "mListener").onRefresh();
        list(a, 10).scrollBy(0, 100000);
        // More than 10 rows shows that a further page loaded after the refresh.
        waitFor(() -> rv.getAdapter().getItemCount() > 10);
    }

    @Test
    public void failedPageThenRefresh() throws InterruptedException {
        open(MainActivity.class, null);
        for (Class<? extends Activity> c : java.util.Arrays.asList(FoodActivity.class, TravelActivity.class, OtopActivity.class))
            pageFailsThenRefresh(open(c, null));
    }
}
