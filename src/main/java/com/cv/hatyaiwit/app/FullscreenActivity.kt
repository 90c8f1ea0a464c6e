/*
 * Shows a swipeable full-screen gallery from a JSON image list and a start index passed as intent
 * extras. onCreate reads the extras and calls init, which attaches a FullScreenImageAdapter to the
 * ViewPager, parses the list through JSArrayObject, and hands it to the adapter. It then opens the
 * pager at the start index and keeps a "current / total" label in step as pages change. The back
 * image closes the activity. init depends on mPager being found first in onCreate.
 */
package com.cv.hatyaiwit.app

import android.app.Activity
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.cv.hatyaiwit.app.library.adapter.FullScreenImageAdapter
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import org.json.JSONException
import java.util.ArrayList

@Suppress("UNCHECKED_CAST")
class FullscreenActivity : Activity() {
    private val LOG = "Fullscreen"

    private var mPager: ViewPager? = null
    private var mPagerAdapter: FullScreenImageAdapter? = null
    private var images: String = ""
    private var start_position: Int = 0
    private var imgList = ArrayList<String>()

    private var alist = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)

        mPager = findViewById(R.id.pager) as ViewPager

        // Both extras are required: if the intent carries no extras bundle, the !! throws here.
        this.images = intent.extras!!.getString("images")
        this.start_position = intent.extras!!.getInt("position")

        Log.e(LOG, "images : " + images)
        Log.e(LOG, "position : " + start_position.toString())

        if (images != null) {
            try {
                // A JSONException is only printed, so the pager keeps the empty adapter that init
                // attached before parsing.
                init()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        val mAction_back = findViewById(R.id.action_back) as ImageView

        mAction_back.setOnClickListener {

            finish()
        }

    }

    private fun init() {

        mPagerAdapter = FullScreenImageAdapter(this)

        mPager!!.adapter = mPagerAdapter

        val lObj = JSArrayObject(images)
        alist = lObj.jsObject!!

        // The parsed list becomes the adapter's data, which sets the page count used by the label
        // below.
        mPagerAdapter!!.addDataArrayShowImage(alist)

        // This runs after the data is added, so the adapter already has pages to select.
        mPager!!.currentItem = start_position

        // The label is 1-based; for example, start_position 0 with 5 images shows "1 / 5".
        val pos1 = start_position + 1
        (findViewById(R.id.page_image) as TextView).text = pos1.toString() + " / " + mPagerAdapter?.count

        mPager!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // The same 1-based formula is applied on each page change, so swiping to index 2 of 5
            // shows "3 / 5".
            override fun onPageSelected(position: Int) {
                val pos = position + 1
                (findViewById(R.id.page_image) as TextView).text = pos.toString() + " / " + mPagerAdapter!!.count
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })



    }
}
