/*
 * Calls the Kotlin drawer builders from Java with an empty configuration lambda, which must return
 * Unit.INSTANCE. For an Activity, the built Drawer must wrap the existing content view and open on
 * request. For a Fragment already attached through commitNow, the DrawerLayout must take the host
 * Activity as its context and sit under the host's android.R.id.content. isInside walks a view's
 * parent chain to prove where a view is placed.
 */
package com.cv.hatyaiwit.app.home;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;
import co.zsmb.materialdrawerkt.builders.DrawerBuilderKtKt;
import com.cv.hatyaiwit.app.AppTest;
import com.mikepenz.materialdrawer.Drawer;
import kotlin.Unit;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The drawer {} builders build a materialdrawer Drawer around an Activity's content, and for an attached Fragment. */
public class HomeDrawerBuilderTest extends AppTest {

    @Test
    public void drawerBuildsForActivityAndAttachedFragment() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TextView content = new TextView(a);
        a.setContentView(content);
        Drawer d = DrawerBuilderKtKt.drawer(a, b -> Unit.INSTANCE);
        assertTrue(isInside(content, d.getDrawerLayout()));
        d.openDrawer();
        assertTrue(d.isDrawerOpen());

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setContentView(new TextView(host));
        Fragment f = new Fragment();
        // commitNow attaches the fragment at once, so it already has its host Activity when the
        // builder runs.
        host.getSupportFragmentManager().beginTransaction().add(f, "f").commitNow();
        Drawer fd = DrawerBuilderKtKt.drawer(f, b -> Unit.INSTANCE);
        assertSame(host, fd.getDrawerLayout().getContext());
        assertTrue(isInside(fd.getDrawerLayout(), host.findViewById(android.R.id.content)));
    }

    private static boolean isInside(android.view.View v, ViewGroup parent) {
        // Walks parents upward until the chain ends, so a match at any depth counts as inside.
        for (Object p = v.getParent(); p != null; p = ((android.view.ViewParent) p).getParent()) if (p == parent) return true;
        return false;
    }
}
