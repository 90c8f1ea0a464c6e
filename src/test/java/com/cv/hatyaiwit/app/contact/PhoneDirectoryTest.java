package com.cv.hatyaiwit.app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.R;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The phone directory: categories and search, the people of a category, a person and the call. */
public class PhoneDirectoryTest extends AppTest {

    @Test
    public void searchCategoryOpenPersonAndCall() {
        ContactActivity a = open(ContactActivity.class, null);
        RecyclerView cats = a.findViewById(R.id.recyclerview);
        waitFor(() -> cats.getChildCount() == 5);
        assertTrue(texts(cats).contains("ฝ่ายวิชาการ"));

        // A search with hits after one without shows its rows.
        shadowOf(a).clickMenuItem(R.id.action_search);
        MaterialSearchView search = a.findViewById(R.id.search_view);
        View noResult = a.findViewById(R.id.layout_no_result);
        search.setQuery("ไม่มีหน่วยงานนี้", true);
        waitFor(() -> noResult.getVisibility() == View.VISIBLE);
        search.setQuery("ฉุกเฉิน", true);
        waitFor(() -> cats.getChildCount() == 1);
        assertEquals(View.GONE, noResult.getVisibility());
        assertEquals("หน่วยงานฉุกเฉิน\n", texts(cats));
        cats.getChildAt(0).findViewById(R.id.list).performClick();
        Intent category = nextStarted();
        assertEquals("5", category.getStringExtra("cid"));

        ContactListActivity l = open(ContactListActivity.class, category);
        RecyclerView people = l.findViewById(R.id.recyclerview);
        waitFor(() -> people.getChildCount() == 3);
        assertTrue(texts(people).startsWith("เหตุด่วนเหตุร้าย\nตำรวจ\n"));
        people.getChildAt(0).findViewById(R.id.list).performClick();
        Intent person = nextStarted();
        assertEquals(ContactDetailActivity.class.getName(), person.getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ContactDetailActivity d = open(ContactDetailActivity.class, person);
        waitFor(() -> texts(d.findViewById(R.id.show_detail)).contains("โทร.: 191"));
        d.findViewById(R.id.img_tel).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:191", call.getDataString());
    }
}
