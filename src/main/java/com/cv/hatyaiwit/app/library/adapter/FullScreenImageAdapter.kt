/*
 * Shows a swipeable set of zoomable images, one PhotoView per page, each loaded by Glide from the
 * img value of an ImageListObject in slo. Entries come either from plain path strings through
 * addDataArray, with ids taken from list positions, or from JSON strings carrying id and img
 * through addDataArrayShowImage. The page count follows slo's size. Each page's root layout is
 * added to the ViewPager when created and removed when destroyed.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.app.Activity
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.ImageListObject
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class FullScreenImageAdapter : PagerAdapter {
    private lateinit var inflater: LayoutInflater
    private var _activity: Activity? = null
    internal var slo = mutableListOf<ImageListObject>()


    constructor(activity: Activity, imagePaths: ArrayList<String>) : super() {
        _activity = activity
        slo = ArrayList<ImageListObject>()
        addDataArray(imagePaths)
    }

    constructor(activity: Activity) : super() {
        _activity = activity
        slo = ArrayList<ImageListObject>()
    }

    fun addDataArrayShowImage(al: ArrayList<String>) {
        val size = al.size


        for (i in 0 until size) {
            val a = al[i]
            val parser = JsonParser()
            // Each string must parse to a JSON object with an int "id" and a string "img"; for
            // example, {"id":7,"img":"a.jpg"} becomes id 7 and img a.jpg.
            val jo = parser.parse(a) as JsonObject

            val s = ImageListObject()
            s.id = jo.get("id").asInt
            s.img = jo.get("img").asString

            slo.add(s)
            notifyDataSetChanged()
        }
    }

    fun addDataArray(al: ArrayList<String>) {
        Log.e("size", " " + al.size)
        val size = al.size


        for (i in 0 until size) {

            val a = al[i]

            val s = ImageListObject()
            // The id is the position within this call's list, so a second call starts ids at 0
            // again.
            s.id = i
            s.img = a


            slo.add(s)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return slo.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The root of layout_fullscreen_image must be a RelativeLayout, because the page key is
        // cast to that type here and in destroyItem.
        return view === `object` as RelativeLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Both constructors set _activity, so it is not null here.
        inflater = _activity!!.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false)

           val img = viewLayout.findViewById(R.id.imgDisplay) as PhotoView
           // The position indexes slo directly, so it must be below getCount().
           Glide.with(_activity).load(slo.get(position).img).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(img)


        (container as ViewPager).addView(viewLayout)

        return viewLayout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as RelativeLayout)

    }


}
