package com.cv.hatyaiwit.app.library.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget

/**
 * Inline <img> images of an HTML text shown in textView: loaded into the text as they arrive and
 * tappable.
 */
class ImageUtils(private val context: Context, private val textView: TextView) {

    interface Callback {
        fun onImageClick(imageUrl: String)
    }

    /**
     * Each image starts empty and is drawn in once loaded, scaled down to the width of textView
     * when it is wider.
     */
    private val imageGetter = Html.ImageGetter { source ->
        val holder = LevelListDrawable()
        Glide.with(context).load(source).asBitmap().into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>?) {
                var w = resource.width
                var h = resource.height
                val max = textView.width - textView.paddingLeft - textView.paddingRight
                if (max in 1 until w) {
                    h = h * max / w
                    w = max
                }
                val image = BitmapDrawable(context.resources, resource)
                image.setBounds(0, 0, w, h)
                holder.addLevel(1, 1, image)
                holder.setBounds(0, 0, w, h)
                holder.level = 1
                // Setting the text again lays the lines out for the new image size.
                textView.text = textView.text
            }
        })
        holder
    }

    fun getSpannableHtmlWithImageGetter(html: String): Spannable {
        return SpannableStringBuilder(Html.fromHtml(html, imageGetter, null))
    }

    /**
     * A tap on an image of html hands the image's src to callback. Images without a src are left
     * as they are.
     */
    fun setClickListenerOnHtmlImageGetter(html: Spannable, callback: Callback) {
        for (span in html.getSpans(0, html.length, ImageSpan::class.java)) {
            val source = span.source ?: continue
            val click = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    callback.onImageClick(source)
                }
            }
            html.setSpan(click, html.getSpanStart(span), html.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
