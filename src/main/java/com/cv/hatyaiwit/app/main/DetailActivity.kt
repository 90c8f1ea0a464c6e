/*
 * Shows one news item fetched from a server by its id. onCreate reads the intent extras, opens a
 * progress dialog and calls callGetSync. callGetSync runs the HTTP request on a background thread
 * and passes the response text to updateList on the UI thread. updateList fills the subject, date,
 * HTML description, optional file list, share button and image pager. It parses jo before init_img
 * reads it, and it dismisses the dialog at the end.
 */
package com.cv.hatyaiwit.app.main

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.View

import com.cv.hatyaiwit.app.FullscreenActivity
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.Object.ImageListObject
import com.cv.hatyaiwit.app.library.adapter.FileList
import com.cv.hatyaiwit.app.library.adapter.TopDetailImageAdapter
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.cv.hatyaiwit.app.library.utils.ImageUtils
import com.cv.hatyaiwit.app.library.utils.LinkUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_detail.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class DetailActivity : AppCompatActivity() {
    protected var LOG = ""
    protected var fn_name = "newsDetail"
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private var news_id = ""
    private var id = 0
    private lateinit var jo: JsonObject
    private var mPagerAdapter: TopDetailImageAdapter? = null
    /**
     * Image paths for the pager, taken from the response's "img" array or, when there are none, a
     * single display_image.
     */
    private var alist = ArrayList<String>()
    private var alistFile = ArrayList<String>()
    private var imgcount = 0
    private lateinit var progressing: ProgressDialog
    /**
     * Both are replaced in updateList when the response lists files.
     */
    private var lm1: LinearLayoutManager = LinearLayoutManager(this)
    private var sl1: FileList = FileList(this)



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        news_id =intent.extras!!.getString("news_id","0")
        // The "id" extra falls back to news_id as a number, so news_id "42" with no id extra gives
        // 42. A non-numeric news_id makes toInt throw NumberFormatException.
        id =intent.extras!!.getInt("id",news_id.toInt())
        setTitle(intent.extras!!.getString("title"))
        fn_name = intent.extras!!.getString("fn_name")
        gsobj = GsonObject()
        gson = Gson()
        Log.e("init", "json : " + json)
        // The dialog is indeterminate and cannot be cancelled. It stays up until updateList
        // finishes or callGetSync gets no data.
        progressing = ProgressDialog.show(this,"Please wait.","Loading...", true, false)

        callGetSync()
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
    private fun callGetSync() {
        doAsync {
            val result = runLongTask()
            uiThread {
                // An empty body or the literal "[]" counts as no data. In that case only the
                // dialog is dismissed, and the views keep their layout defaults.
                if (result.isNotEmpty() && result != "[]") {
                    Log.e("resultresultresultre", result)
                    updateList(result)
                } else {
                    progressing.dismiss()
                }
            }
        }
    }
    /**
     * Runs on the background thread. initSync must come first so that json holds the current id
     * before HttpService posts it under fn_name.
     */
    fun runLongTask(): String{
        json = initSync()
        Log.e("fn_namefn_namefn_name", fn_name)
        Log.e("jsonjsonjsonjsonjson", json)
        val gs = HttpService(fn_name, json)
        return gs.execute()
    }
    private fun initSync(): String {
        // The request body is the GsonObject serialized with only id set.
        gsobj.id =id
        return gson.toJson(gsobj)
    }
    fun updateList(result: String?) {
        val jsonParser = JsonParser()
        // The cast fails with ClassCastException if the top-level JSON is not an object. Every key
        // read below must be present, because Gson's get returns null for a missing key and
        // asString would then throw.
        jo = jsonParser.parse(result) as JsonObject



        subj.text=jo.get("subject").asString


        // An empty create_date hides the date view instead of showing a blank line.
        if(jo.get("create_date").asString.equals("")){
            date.visibility=View.GONE
        }else{
            date.visibility=View.VISIBLE
            date.text = jo.get("create_date").asString
        }
        var content = jo.get("description").asString
        LinkUtils(this).setTextViewHTML(desc,content)
        val imgUtil = ImageUtils(this, desc)
        // The text set by LinkUtils is replaced below by this spannable, whose images open
        // fullscreen when clicked.
        var html = imgUtil.getSpannableHtmlWithImageGetter(content)
        imgUtil.setClickListenerOnHtmlImageGetter(html, object : ImageUtils.Callback {
            override fun onImageClick(imageUrl: String) {
                showImage(imageUrl)
            }

        })
        desc.text=html

        // The "file" element is turned back into JSON text so that JSArrayObject can parse it. The
        // result is cast to a list of strings for FileList.
        if(jo.get("filecount").asInt>0) {
            var obj_result1=jo.get("file").toString()
            Log.e("bababa",obj_result1)
            var lobj1 = JSArrayObject(obj_result1)
            this.alistFile= lobj1.jsObject as ArrayList<String>
            sl1 = FileList(this, this.alistFile)
            recycler_download.adapter = sl1
            // A grid with one span lays the files out in a single column.
            lm1 = GridLayoutManager(this, 1)
            recycler_download.itemAnimator = FadeInAnimator()
            recycler_download.itemAnimator.addDuration = 300
            recycler_download.itemAnimator.removeDuration = 300
            recycler_download.itemAnimator.moveDuration = 300
            recycler_download.itemAnimator.changeDuration = 300
            recycler_download.setHasFixedSize(true)
            recycler_download.layoutManager= lm1
            show_file.visibility=View.VISIBLE
        }else{
            show_file.visibility=View.GONE
        }
        var link = jo.get("link").asString
        // This local subj shadows the subj view. The share button captures these two strings and
        // sends them as subject and text.
        var subj = jo.get("subject").asString

        action_share_detail.setOnClickListener {
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_SUBJECT, subj)
            i.putExtra(Intent.EXTRA_TEXT, link)
            startActivity(Intent.createChooser(i, "Share URL"))
        }
        // When imgcount is 0, display_image is appended, so the pager always gets at least one
        // page.
        imgcount = jo.get("imgcount").asInt
        if(imgcount>0) {
            var obj_result=jo.get("img").toString()
            var lobj = JSArrayObject(obj_result)
            this.alist= lobj.jsObject as ArrayList<String>

            init_img()
        }else{
            this.alist.add(jo.get("display_image").asString)

            init_img()
        }
        progressing.dismiss()
    }
    private fun showImage(imgUrl: String) {
        val intent = Intent(this, FullscreenActivity::class.java)
        // FullscreenActivity receives a JSON array holding one ImageListObject whose img is the
        // clicked URL.
        intent.putExtra("images", Gson().toJson(listOf(ImageListObject().apply { img = imgUrl })))

        startActivity(intent)
    }

    private fun init_img() {
        mPagerAdapter = TopDetailImageAdapter(this,this.alist)
        // The pager adapter is given the response's table_file and uploadKey.
        mPagerAdapter!!.setInit(jo.get("table_file").asString,jo.get("uploadKey").asString)
        pager_img.adapter = mPagerAdapter as TopDetailImageAdapter
        // With a single image the counter stays blank and no wrap listener is set. With three
        // images it starts at "1/3".
        if(this.alist.size==1) {
            img_count.text = ""
        }else{
            img_count.text="1/${this.alist.size}"
            // Wraps around to the other end when the user drags past the first or last image
            pager_img.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                // position is 0-based but shown 1-based, so position 2 of 3 shows "3/3".
                override fun onPageSelected(position: Int) {
                    this.mCurrentPosition = position
                    val currentPos = position+1
                    img_count.text = "$currentPos/${alist.size}"
                }
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }
                override fun onPageScrollStateChanged(state: Int) {
                    // handleScrollState runs before mScrollState is updated, so the settling check
                    // sees the previous state. When the pager reaches IDLE after a drag, it wraps
                    // only if it did not settle first, which happens when the drag was against the
                    // first or last page. A drag that moves to a new page passes through SETTLING,
                    // so no wrap occurs.
                    handleScrollState(state)
                    this.mScrollState = state
                }
                private fun isScrollStateSettling() = mScrollState == ViewPager.SCROLL_STATE_SETTLING

                private fun handleScrollState(state: Int) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        isScroll = true
                    }
                    if (state == ViewPager.SCROLL_STATE_IDLE && isScroll) {
                        setNextItemIfNeeded()
                    }
                }

                private fun setNextItemIfNeeded() {
                    if (!isScrollStateSettling()) {
                        handleSetNextItem()
                    }
                }

                private fun handleSetNextItem() {
                    val lastPosition = pager_img!!.adapter!!.count - 1
                    // Wrapping applies only at the ends. Index 0 jumps to the last index, and with
                    // 3 images index 2 jumps to 0. On middle pages only isScroll is cleared.
                    if (mCurrentPosition == 0) {
                        pager_img.setCurrentItem(lastPosition, true)
                    } else if (mCurrentPosition == lastPosition) {
                        pager_img.setCurrentItem(0, true)
                    }
                    isScroll = false
                }

                private var isScroll = false
                // Starts at 0 to match the pager's first page before any selection event.
                private var mCurrentPosition = 0 //ViewPager.currentItem
                private var mScrollState = 0 //ViewPager.scrollState
            })
        }
    }
}
