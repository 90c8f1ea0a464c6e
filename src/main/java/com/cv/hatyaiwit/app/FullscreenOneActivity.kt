/*
 * Shows a single image full screen: the "file_path" extra is loaded by Glide into a zoomable
 * PhotoView. If the intent has no extras, nothing is loaded and the view stays empty.
 */
package com.cv.hatyaiwit.app

import android.app.Activity
import android.os.Bundle
import android.support.v4.view.ViewPager
import com.bumptech.glide.Glide
import com.cv.hatyaiwit.app.library.adapter.FullScreenImageAdapter
import com.github.chrisbanes.photoview.PhotoView
import java.util.ArrayList

@Suppress("UNCHECKED_CAST")
class FullscreenOneActivity : Activity() {


    private val LOG = "Fullscreen"

    private var mPager: ViewPager? = null
    private var mPagerAdapter: FullScreenImageAdapter? = null
    private var images: String = ""
    private var start_position: Int = 0
    private var imgList = ArrayList<String>()

    private var alist = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreenone)

        val bundle = intent.extras

        if (bundle != null) {
            val file_path = bundle.getString("file_path")

            val photoView = findViewById(R.id.fullscreen_content) as PhotoView
            // Glide is given the application context, so the load is tied to the application
            // rather than to this activity's lifecycle.
            Glide.with(applicationContext).load(file_path).into(photoView)
        }

    }

}
