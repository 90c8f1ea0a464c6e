/*
 * Opens the important-places screen from the home drawer and checks its grid of six places in two
 * columns. It then checks that tapping a place opens DetailActivity with the place title and the
 * place's loaded subject.
 */
package com.cv.hatyaiwit.app.importantPlace;

import static com.cv.hatyaiwit.app.gallery.GalleryTest.drawer;
import static com.cv.hatyaiwit.app.gallery.GalleryTest.list;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.main.DetailActivity;
import org.junit.Test;

public class ImportantPlaceTest extends AppTest {
    @Test
    public void placesGridOpensThePlaceDetail() {
        ImportantPlaceActivity a = open(ImportantPlaceActivity.class, drawer(open(MainActivity.class, null), R.id.nav_important_place));
        RecyclerView rv = list(a, 6);
        assertEquals(2, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        // Row 5 is the last of the six places.
        assertEquals("สนามกีฬากลาง\n", texts(row(rv, 5)));
        row(rv, 0).performClick();
        DetailActivity d = open(DetailActivity.class, nextStarted());
        assertEquals("รายละเอียดสถานที่สำคัญ", d.getTitle());
        TextView subj = d.findViewById(R.id.subj);
        // The subject is filled in after the detail request returns, so it is waited for rather
        // than asserted at once.
        waitFor(() -> subj.getText().toString().equals("ศาลากลางจังหวัด"));
    }
}
