package com.cv.hatyaiwit.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part. Launches the manifest's launcher Activity against the server
 * stand-in, follows each screen the app opens, prints its texts and saves a screenshot of it in
 * target/start/. Run with `mvn -q test -Dtest=Start`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp-mdpi")
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent next = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        new File("target/start").mkdirs();
        for (int n = 1; next != null && n <= 5; n++) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(cls, next).setup().get();
            Intent started = settle();
            View v = a.getWindow().getDecorView();
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            String png = "target/start/" + n + "-" + cls.getSimpleName() + ".png";
            try (FileOutputStream o = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
            System.out.println("== " + cls.getSimpleName() + " (" + png + ")\n" + texts(v));
            next = started != null && started.getComponent() != null ? started : null;
        }
    }

    /** Lets the screen load for a few seconds of app time; returns the next screen it opens, if any. */
    private static Intent settle() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 40 && started == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            started = nextStarted();
        }
        return started;
    }
}
