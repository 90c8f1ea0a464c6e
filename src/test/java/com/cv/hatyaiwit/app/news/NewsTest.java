/*
 * Covers NewsActivity's list and DetailActivity's article view against the server's news data. The
 * list test picks categories with the spinner, then pages, refreshes, shares and opens a detail.
 * It relies on pages of 10 and on the item count of each category. Many waits also idle 100 ms per
 * round so queued work and replies are processed before the check. The detail tests open
 * DetailActivity directly with the id, title and fn_name extras a list row sends, then walk the
 * body's spans, the image pager, the attachments and sharing.
 */
package com.cv.hatyaiwit.app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.FullscreenActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.main.DetailActivity;
import com.cv.hatyaiwit.app.main.FullscreenInternalActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** News list (drawer item with a cid) and the article detail its rows open. */
public class NewsTest extends AppTest {
    @Test
    public void newsListFiltersPagesRefreshesSharesAndOpensDetail() {
        NewsActivity a = open(NewsActivity.class, new Intent().putExtra("cid", "2"));
        // The cid extra picks the category, and that category's name becomes the action bar title.
        assertEquals("ข่าวประชาสัมพันธ์", a.getSupportActionBar().getTitle());
        RecyclerView list = a.findViewById(R.id.recyclerview);
        Spinner spinner = a.findViewById(R.id.spinner);
        View progress = a.findViewById(R.id.progressBar);
        waitFor(() -> { idle(100); return spinner.getAdapter() != null && progress.getVisibility() == View.GONE; });
        // Category 2 is preselected at spinner position 1.
        assertEquals(1, spinner.getSelectedItemPosition());
        // Five items, fewer than a page of 10.
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(texts(row(list, 0)).contains("ประกาศวันหยุดปีใหม่ 2570"));

        // Another category refilters, also after an empty one: competition results (cid 3) has three items.
        spinner.setSelection(5);
        // show_status appearing marks the empty result for spinner position 5.
        waitFor(() -> a.findViewById(R.id.show_status).getVisibility() == View.VISIBLE);
        spinner.setSelection(2);
        waitFor(() -> { idle(100); return progress.getVisibility() == View.GONE && list.getAdapter().getItemCount() == 3; });
        // The list must be shown again after the empty state.
        assertTrue(list.isShown());
        assertTrue(texts(row(list, 0)).contains("นักเรียนคว้ารางวัลโครงงานวิทยาศาสตร์ระดับภาค"));

        // "All" gives a full page of 10; scrolling to its end loads the other 3.
        spinner.setSelection(0);
        waitFor(() -> { idle(100); return progress.getVisibility() == View.GONE && list.getAdapter().getItemCount() == 10; });
        // One large scroll reaches the end of the ten rows, which requests the next page.
        list.scrollBy(0, 100000);
        // 10 from the first page plus 3 from the second gives 13.
        waitFor(() -> { idle(100); return list.getAdapter().getItemCount() == 13; });

        // Pull to refresh starts again from the first page.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(a.findViewById(R.id.swipeRefreshLayout), "mListener");
        refresh.onRefresh();
        // The refresh drops back to 10 rows, not 13.
        waitFor(() -> { idle(100); return progress.getVisibility() == View.GONE && list.getAdapter().getItemCount() == 10; });

        // Scrolling to the top binds row 0 to the first item again.
        list.scrollToPosition(0);
        View first = row(list, 0);
        first.findViewById(R.id.action_share).performClick();
        // Share starts a chooser, and the actual share Intent is carried in its EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ประกาศวันหยุดปีใหม่ 2570", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text ends with the page address built from item id 1.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/page/news/1"));

        first.findViewById(R.id.list).performClick();
        Intent detail = nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The row passes the id as an int extra.
        assertEquals(1, detail.getIntExtra("id", 0));
        assertEquals("newsDetail", detail.getStringExtra("fn_name"));
        assertEquals("รายละเอียดข่าว", detail.getStringExtra("title"));
    }

    /** An item the server does not have: the loading dialog closes. */
    @Test
    public void missingDetailEndsLoading() {
        // Id 999 is not among the server's news, so the detail request returns nothing.
        open(DetailActivity.class, new Intent().putExtra("id", 999).putExtra("title", "รายละเอียดข่าว").putExtra("fn_name", "newsDetail"));
        // The loading dialog is already showing when the screen opens, before any reply.
        Dialog d = ShadowDialog.getLatestDialog();
        waitFor(() -> !d.isShowing());
    }

    @Test
    public void detailShowsBodyLinksImagesAttachmentsAndShares() {
        DetailActivity a = open(DetailActivity.class, new Intent()
                .putExtra("id", 3).putExtra("title", "รายละเอียดข่าว").putExtra("fn_name", "newsDetail"));
        TextView subj = a.findViewById(R.id.subj), desc = a.findViewById(R.id.desc);
        waitFor(() -> subj.getText().length() > 0);
        // After the subject appears, an extra idle lets the rest of the view fill in before it is
        // checked.
        idle(100);
        assertEquals("รายละเอียดข่าว", a.getTitle());
        assertEquals("โครงการห้องสมุดเคลื่อนที่", subj.getText().toString());
        assertEquals("8 ธ.ค. 2569", ((TextView) a.findViewById(R.id.date)).getText().toString());
        assertTrue(desc.getText().toString().contains("รถห้องสมุดเคลื่อนที่ออกให้บริการตามชุมชน"));

        // The link in the body opens its address.
        Spanned body = (Spanned) desc.getText();
        body.getSpans(0, body.length(), URLSpan.class)[0].onClick(desc);
        assertTrue(nextStarted().getDataString().endsWith("/page/news/1"));

        // A tapped inline image opens full screen.
        ImageSpan image = body.getSpans(0, body.length(), ImageSpan.class)[0];
        // The ClickableSpan lying over the ImageSpan's range is the one that handles the tap.
        body.getSpans(body.getSpanStart(image), body.getSpanEnd(image), ClickableSpan.class)[0].onClick(desc);
        Intent full = nextStarted();
        assertEquals(FullscreenActivity.class.getName(), full.getComponent().getClassName());
        FullscreenActivity f = open(FullscreenActivity.class, full);
        // An inline image opens on its own, so the counter reads 1 / 1.
        assertEquals("1 / 1", ((TextView) f.findViewById(R.id.page_image)).getText().toString());

        // Image pager: three images with "n/N"; a tapped image opens the internal viewer there.
        ViewPager pager = a.findViewById(R.id.pager_img);
        TextView count = a.findViewById(R.id.img_count);
        assertEquals("1/3", count.getText().toString());
        // Switching to page 1 without animation should move the counter from 1/3 to 2/3.
        pager.setCurrentItem(1, false);
        idle(100);
        assertEquals("2/3", count.getText().toString());
        // The page whose left edge equals the pager's scroll offset is the one on screen, and only
        // its image is clicked.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) pager.getChildAt(i).findViewById(R.id.imgDisplay).performClick();
        Intent inner = nextStarted();
        assertEquals(FullscreenInternalActivity.class.getName(), inner.getComponent().getClassName());
        // position is the zero-based index of the tapped page, so the second of three gives 1.
        assertEquals(1, inner.getIntExtra("position", -1));
        assertTrue(inner.getStringExtra("images").contains("news-3-3.png"));

        // Attachments: name and size; a tap opens the file address.
        RecyclerView files = a.findViewById(R.id.recycler_download);
        // A row's text starts with the file name and a space, and the size follows.
        assertTrue(texts(row(files, 0)).startsWith("ตารางรถห้องสมุด.pdf "));
        row(files, 0).findViewById(R.id.block_list).performClick();
        assertTrue(nextStarted().getDataString().endsWith("/file/news-3-1.pdf"));

        a.findViewById(R.id.action_share_detail).performClick();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("โครงการห้องสมุดเคลื่อนที่", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The address uses the local server host with any port and ends with the item's page.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("http://127\\.0\\.0\\.1:\\d+/page/news/3"));
    }
}
