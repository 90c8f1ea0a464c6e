/*
 * Shows a swipeable full-screen gallery of images passed in through the intent. The "images" extra
 * is a JSON string that JSArrayObject turns into a list of strings for FullScreenImageAdapter. The
 * pager then opens at the "position" extra. A counter shows "current / total" with a one-based
 * index and is refreshed on every page selection. A JSONException from init is caught and printed,
 * and the rest of init is skipped.
 */
package com.cv.hatyaiwit.app.main

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.adapter.FullScreenImageAdapter
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import org.json.JSONException
import java.util.ArrayList

class FullscreenInternalActivity : FragmentActivity() {

    private lateinit var mPager: ViewPager
    private var mPagerAdapter: FullScreenImageAdapter? = null

    private var start_position: Int = 0
    private val LOG = "Fullscreen"

    private var images :String = ""
    private var imgList = ArrayList<String>()
    private var alist = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)

        mPager = findViewById<ViewPager>(R.id.pager)
        // A missing extras bundle or "images" string throws here; a missing "position" reads as 0.
        images = intent.getExtras()!!.getString("images")!!
        start_position = intent.getExtras()!!.getInt("position")

        Log.e(LOG,"images : $images");
        Log.e(LOG,"position : ${start_position.toString()}");

        try {
            init();
        }catch (e: JSONException){
            e.printStackTrace()
        }

        findViewById<ImageView>(R.id.action_back).setOnClickListener {
            finish();
        }
    }

    @Throws(JSONException::class)
    private fun init (){
        mPagerAdapter = FullScreenImageAdapter(this)
        mPager.adapter = mPagerAdapter
        val lObj = JSArrayObject(images)
        alist = lObj.getJSObject()!!
        mPagerAdapter!!.addDataArrayShowImage(alist)

        mPager.currentItem = start_position
        // Pager positions are zero-based, so with start_position 2 and five images the counter
        // reads "3 / 5".
        val start = start_position+1
        findViewById<TextView>(R.id.page_image).text = "${start.toString()} / ${mPagerAdapter?.count}"

        mPager.setOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Same one-based conversion as at start; the total comes from the adapter's count.
            override fun onPageSelected(position: Int) {
                val i = position+1;
                findViewById<TextView>(R.id.page_image).text = "${i.toString()} / ${mPagerAdapter!!.count}"
            }

        })
    }

}
