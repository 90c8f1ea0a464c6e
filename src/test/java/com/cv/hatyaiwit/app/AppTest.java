package com.cv.hatyaiwit.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import server.AppServer;

/** Shared setup for the app's tests: the server stand-in on this machine, and waiting for replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static AppServer server;

    @Before
    public void startApp() throws Exception {
        if (server == null) server = AppServer.start(0);
        System.setProperty("app.server", server.baseUrl());
        startProviders();
    }

    /** Android creates the manifest's content providers when the app starts (Facebook's init among them). */
    public static void startProviders() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        for (ProviderInfo p : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            ctx.getContentResolver().acquireContentProviderClient(p.authority);
    }

    /** Runs the main looper until the condition holds: replies arrive on background threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the steps with the server address on a closed port, so each request fails as it would offline. */
    public static void serverDown(Runnable steps) {
        serverAt("http://127.0.0.1:1/", steps);
    }

    /** Runs the steps with the server address at base. */
    public static void serverAt(String base, Runnable steps) {
        String server = System.getProperty("app.server");
        System.setProperty("app.server", base);
        try {
            steps.run();
        } finally {
            System.setProperty("app.server", server);
        }
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        if (intent == null) intent = new Intent();
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Every text shown under a view, joined with newlines. */
    public static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Runs the main looper for ms of app time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The row at pos, scrolled into view and laid out. */
    public static View row(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        layout(rv);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Lays the list out now, as its next frame would. */
    public static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
