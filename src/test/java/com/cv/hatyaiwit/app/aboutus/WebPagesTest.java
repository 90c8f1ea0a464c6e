/*
 * Robolectric tests for the app's web-page screens. Each screen is opened with no extras, and its
 * WebView's last loaded URL is compared with the server address plus an API path. A further test
 * checks that the board screen's WebView client keeps a page link inside the same WebView.
 */
package com.cv.hatyaiwit.app.aboutus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import com.cv.hatyaiwit.app.AppTest;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.map.Maps1Activity;
import org.junit.Test;

/** Each web-page screen loads its page from the server address into its WebView. */
public class WebPagesTest extends AppTest {
    @Test
    public void eachScreenLoadsItsPage() {
        Object[][] pages = {{InfoActivity.class, "aboutus"}, {Info1Activity.class, "strategy"}, {Tam01Activity.class, "notice"},
                {BoardActivity.class, "board"}, {Info3Activity.class, "howto"}, {Maps1Activity.class, "location"}};
        for (Object[] p : pages) {
            @SuppressWarnings("unchecked")
            Activity a = open((Class<? extends Activity>) p[0], null);
            WebView web = a.findViewById(R.id.webView);
            // The expected URL is the app.server property that AppTest sets, then app_api_v1/,
            // then the page name; for example, aboutus becomes base + app_api_v1/aboutus.
            assertEquals(System.getProperty("app.server") + "app_api_v1/" + p[1], shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void boardLinkOpensInItsWebView() {
        WebView web = open(BoardActivity.class, null).findViewById(R.id.webView);
        String link = System.getProperty("app.server") + "page/news/1";
        // True from shouldOverrideUrlLoading means the client handled the link itself, and the
        // next assertion shows that it loaded the link in the same WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }
}
