// Stand-in for html-textview (org.sufficientlysecure.htmltextview.HtmlHttpImageGetter), written
// from the app's callers: images are not fetched; each <img> becomes an empty drawable.
package org.sufficientlysecure.htmltextview;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

public class HtmlHttpImageGetter implements Html.ImageGetter {
    public HtmlHttpImageGetter(TextView textView) {
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable d = new ColorDrawable(0);
        d.setBounds(0, 0, 0, 0);
        return d;
    }
}
