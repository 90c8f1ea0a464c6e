// Stand-in for html-textview (org.sufficientlysecure.htmltextview.HtmlTextView), written from the
// app's callers: setHtml hands on to android.text.Html.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {
    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressWarnings("deprecation")
    public void setHtml(String html, Html.ImageGetter imageGetter) {
        // The null tag handler means none of the library's own list or table tag handling applies.
        setText(Html.fromHtml(html, imageGetter, null));
    }
}
