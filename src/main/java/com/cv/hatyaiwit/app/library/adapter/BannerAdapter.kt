/*
 * Feeds a ViewPager with banner pages built from JSON strings, and each page's image opens either
 * its url externally or the image full screen. addDataArray and clearDataArray change the public
 * slo list and call notifyDataSetChanged, after which the pager calls getCount and instantiateItem
 * again. instantiateItem returns the inflated view itself as the page key, which is why
 * isViewFromObject compares by identity and destroyItem removes that same object.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.FullscreenOneActivity
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.ArrayList

class BannerAdapter(private var context: Context) : PagerAdapter() {
    private lateinit var inflater: LayoutInflater
    var slo: MutableList<ShowListObject> = java.util.ArrayList()

    public fun addDataArray(al: ArrayList<String>) {
        for (a in al) {
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(a) as JsonObject

            val s = ShowListObject()
            s.id = jo.get("id").asInt
            s.subject = jo.get("subject").asString
            s.display_image = jo.get("display_image").asString
            // Unlike the other fields, the link comes from the url key. A string missing any of
            // these four keys throws and stops the loop.
            s.link = jo.get("url").asString

            slo.add(s)
            notifyDataSetChanged()

        }
    }

    public fun clearDataArray() {
        slo.clear()
        notifyDataSetChanged()
    }
    /**
     * The key and the view are both the page's root view, and the cast expects the root of
     * list_banner to be a ConstraintLayout.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj as ConstraintLayout
    }

    override fun getCount(): Int {
        return slo.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val s = slo[position]
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.list_banner, container, false)
        Glide.with(context).load(s.display_image).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(v.findViewById<View>(R.id.img) as ImageView)
        // Banners with a link open it externally; otherwise the image is shown full screen
        v.findViewById<ConstraintLayout>(R.id.list).setOnClickListener {
            if(s.link!=""){
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(s.link)
                context.startActivity(i)
            }else{
                val i = Intent(context, FullscreenOneActivity::class.java)
                // The same display_image value that Glide loaded above is passed under file_path.
                i.putExtra("file_path",s.display_image)
                context.startActivity(i)
            }
        }

        (container as ViewPager).addView(v)
        return v
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as ConstraintLayout)
    }
}
