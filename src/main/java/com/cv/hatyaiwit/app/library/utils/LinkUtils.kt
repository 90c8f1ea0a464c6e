/*
 * Turns an HTML string into styled text for a TextView and replaces every link span with a click
 * handler that starts an ACTION_VIEW intent for that link's URL. It then routes taps on the text
 * to those handlers.
 */
package com.cv.hatyaiwit.app.library.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

class LinkUtils(private val context: Context) {

    /**
     * Shows html in textView. A tap on a link opens its URL with ACTION_VIEW.
     */
    fun setTextViewHTML(textView: TextView, html: String) {
        val text = SpannableStringBuilder(Html.fromHtml(html))
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val url = span.url
            val click = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
            // The new span takes the old span's range and flags, and the URLSpan is removed so
            // that a tap reaches only this handler and not the default link opening.
            text.setSpan(click, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span))
            text.removeSpan(span)
        }
        textView.text = text
        // Without LinkMovementMethod the TextView does not pass taps on to clickable spans.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
