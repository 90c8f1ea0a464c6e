/*
 * Checks the notifications MyFirebaseMessagingService posts for incoming pushes and which screen
 * each one opens. push builds the push data as Intent extras, starts the service once with it and
 * reads back the notification posted under the numeric id. After checking that notification's
 * title and text, it returns the Intent saved in its content PendingIntent. The menu value chooses
 * the target: "news" opens DetailActivity, "activity" opens EventsActivity, and an empty value
 * opens MainActivity.
 */
package com.cv.hatyaiwit.app.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.events.EventsActivity;
import com.cv.hatyaiwit.app.library.utils.MyFirebaseMessagingService;
import com.cv.hatyaiwit.app.main.DetailActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {
    /** Delivers a push as the Firebase stand-in does; returns the Intent its notification opens. */
    private static Intent push(String id, String menu) {
        Intent data = new Intent().putExtra("id", id).putExtra("title", "ข่าวใหม่").putExtra("body", "ประกาศผลสอบ")
                .putExtra("menu", menu).putExtra("subject", "ประกาศผลสอบ").putExtra("news_id", id).putExtra("fn_name", "newsDetail")
                .putExtra("picture_url", System.getProperty("app.server") + "img/push.png");
        // Creating the service and calling startCommand delivers the data the way a started
        // service receives an Intent.
        Robolectric.buildService(MyFirebaseMessagingService.class, data).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the push id parsed as an int, so the id must be
        // numeric.
        Notification n = shadowOf(nm).getNotification(Integer.parseInt(id));
        assertEquals("ข่าวใหม่", shadowOf(n).getContentTitle().toString());
        assertEquals("ประกาศผลสอบ", shadowOf(n).getContentText().toString());
        // getSavedIntent returns the Intent held in the PendingIntent without launching it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void pushOpensNewsActivitiesOrHomeByMenu() {
        Intent news = push("11", "news");
        assertEquals(DetailActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("11", news.getStringExtra("news_id"));
        assertEquals("newsDetail", news.getStringExtra("fn_name"));
        assertEquals("ประกาศผลสอบ", news.getStringExtra("title"));
        assertEquals(EventsActivity.class.getName(), push("12", "activity").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), push("13", "").getComponent().getClassName());
        // A second news notice, before the first is tapped, opens its own news; the first keeps its own.
        assertEquals("14", push("14", "news").getStringExtra("news_id"));
        // news was read before push 14, and checking it again shows that the later PendingIntent
        // did not replace its extras.
        assertEquals("11", news.getStringExtra("news_id"));
    }
}
