/*
 * Shows the detail screen for one item whose id, title and request function name arrive in the
 * launching Intent's extras. onCreate shows a blocking progress dialog, then callGetSync builds a
 * JSON body holding the id and runs HttpService off the main thread. The reply string comes back
 * on the UI thread to updateList, which parses it twice: Gson's JsonObject (jo) for text, files
 * and images, and org.json's JSONObject for love, navigation and comment wiring. The love toggle
 * keeps a per-item Boolean in Prefs under the item's uploadKey and sends addLove or removeLove.
 * init_img builds the image pager, which needs jo to be set first.
 */
package com.cv.hatyaiwit.app.main

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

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
import com.pixplicity.easyprefs.library.Prefs

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

class DetailTravelActivity : AppCompatActivity() {
    /**
     * Both of these are replaced in updateList once the file list from the reply is known.
     */
    private var lm1: LinearLayoutManager = LinearLayoutManager(this)
    private var sl1: FileList = FileList(this)
    private var id = 0
    private var imgcount = 0
    /**
     * Holds the id sent with the detail request. initSync fills it just before each serialisation.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json: String = ""
    /**
     * Declared nullable but never set to null here. It is either replaced by the reply's image
     * list or has the single display image appended.
     */
    private var alist: ArrayList<String>? = ArrayList()
    private var alistFile: ArrayList<String> = ArrayList()
    /**
     * Assigned only in updateList. init_img reads it, so it must run after that assignment.
     */
    private lateinit var jo: JsonObject
    /**
     * The request function name passed to HttpService. It also chooses which action panels
     * updateList shows, for example "fiveSideDetail" hides comments and love.
     */
    protected var fn_name: String = "travelDetail"
    protected var LOG = "PhuketGames"

    private var mPagerAdapter: TopDetailImageAdapter? =null


    /**
     * Set in onCreate before callGetSync starts, because both outcomes of the async callback
     * dismiss it.
     */
    private lateinit var progressing:ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_detail_travel)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The `!!` on extras means the activity must be started with extras. Without "id", getInt
        // gives 0.
        id = intent.extras!!.getInt("id")
        title = intent.extras!!.getString("title")
        fn_name = intent.extras!!.getString("fn_name")

        Log.e("init", "id : " + id)
        Log.e("init", "fn_name : " + fn_name)

        gsobj = GsonObject()
        gson = Gson()
        Log.e("init", "json : " + json)

        // The dialog is indeterminate and cannot be cancelled, so the screen stays blocked until
        // updateList, or an empty reply, dismisses it.
        progressing = ProgressDialog.show(this, "Please wait.", "Loading...", true, false)

        callGetSync()


    }


    /**
     * The action-bar up arrow, enabled in onCreate, just closes this screen instead of navigating
     * to a parent.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Anko's doAsync runs runLongTask on a background thread, and uiThread switches back so views
     * can be touched.
     */
    private fun callGetSync() {
        doAsync {
            val result = runLongTask()
            uiThread {
                // On an empty result updateList is not called and the progress dialog is closed.
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    progressing.dismiss()
                }
            }
        }
    }

    /**
     * Runs on the background thread. It stores the serialised body in json and returns whatever
     * string HttpService.execute produces.
     */
    internal fun runLongTask(): String {

        json = this.initSync()
        var httpService = HttpService(fn_name, json)
        return httpService.execute()
    }

    private fun initSync(): String {
        gsobj.id = id
        return gson.toJson(gsobj)
    }

    internal fun updateList(result: String) {

        Log.e("updateList", result)

        val jsonParser = JsonParser()
        // The reply must be a JSON object. Any other top-level value makes this cast throw
        // ClassCastException.
        jo = jsonParser.parse(result) as JsonObject

        findViewById<TextView>(R.id.subj).text = jo.get("subject").asString
        // An empty create_date hides the date view instead of showing a blank line.
        if (jo.get("create_date").asString == "") {
            findViewById<TextView>(R.id.date).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.date).visibility = View.VISIBLE
            findViewById<TextView>(R.id.date).text = jo.get("create_date").asString
        }

        // Raw HTML. It is rendered first by LinkUtils, and then again by ImageUtils below.
        var content = jo.get("description").asString

        val lu = LinkUtils(this)
        lu.setTextViewHTML(findViewById(R.id.desc),content);


        // Clickable images inside the HTML description
        val imgUtil = ImageUtils(this, findViewById(R.id.desc))
        val html = imgUtil.getSpannableHtmlWithImageGetter(content)
        imgUtil.setClickListenerOnHtmlImageGetter(html, object : ImageUtils.Callback {
            override fun onImageClick(imageUrl: String) {
                showImage(imageUrl)
            }
        })

        // This spannable is assigned to the description view last, so it is the text finally
        // displayed.
        findViewById<TextView>(R.id.desc).text = html

        // toString on the JsonElement gives the array back as JSON text, which JSArrayObject
        // parses again. The cast to ArrayList<String> is unchecked.
        val obj_result1 = jo.get("file").toString()
        val lobj1 = JSArrayObject(obj_result1)

        alistFile = lobj1.getJSObject() as ArrayList<String>
        sl1 = FileList(this,alistFile)
        findViewById<RecyclerView>(R.id.recycler_download).adapter = sl1
        // A grid with one span lays items out as a single column.
        lm1 = GridLayoutManager(this, 1)
        findViewById<RecyclerView>(R.id.recycler_download).itemAnimator = FadeInAnimator()
        findViewById<RecyclerView>(R.id.recycler_download).itemAnimator.addDuration = 300
        findViewById<RecyclerView>(R.id.recycler_download).itemAnimator.removeDuration = 300
        findViewById<RecyclerView>(R.id.recycler_download).itemAnimator.moveDuration = 300
        findViewById<RecyclerView>(R.id.recycler_download).itemAnimator.changeDuration = 300
        findViewById<RecyclerView>(R.id.recycler_download).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recycler_download).layoutManager = lm1

        // Whether the file panel shows depends on the reply's filecount, not on the size of the
        // parsed file list.
        if (jo.get("filecount").asInt > 0) {
            findViewById<LinearLayout>(R.id.show_file).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.show_file).visibility = View.GONE
        }

        // Both values are captured here, so the share chooser sends the subject and link from this
        // reply.
        val link: String = jo.get("link").asString
        val subj: String = jo.get("subject").asString
        findViewById<ImageView>(R.id.action_share_detail).setOnClickListener {

            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,subj)
            sendIntent.putExtra(Intent.EXTRA_TEXT,link)
            startActivity(Intent.createChooser(sendIntent, "Share URL"))

        }

        findViewById<LinearLayout>(R.id.detail_love).visibility = View.VISIBLE

        if (fn_name == "galleryDetail") {
            findViewById<LinearLayout>(R.id.detail_comment).visibility = View.GONE
        }else{
            findViewById<LinearLayout>(R.id.detail_comment).visibility = View.VISIBLE
        }

        // This runs after the galleryDetail check above. Its branch decides the final visibility
        // of both the comment and love panels.
        when (fn_name) {
            "fiveSideDetail" -> {
                findViewById<LinearLayout>(R.id.detail_comment).visibility = View.GONE
                findViewById<LinearLayout>(R.id.detail_love).visibility = View.GONE
            }
            else -> {
                findViewById<LinearLayout>(R.id.detail_comment).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.detail_love).visibility = View.VISIBLE
            }
        }

        // org.json's get throws JSONException when a key is missing. That is why the love click
        // handler catches it.
        var jsonObject = JSONObject(result)

        setInitLove(jsonObject)

        // The stored flag restores the red heart for items the user loved before. Items never
        // toggled default to false.
        var isLove = Prefs.getBoolean(jsonObject.get("uploadKey").toString(),false)
        if (isLove) {
                 setLove()
        }

        // Navigation is offered only when both coordinates are non-empty text.
        if( (jsonObject.get("lat").toString() == "") || (jsonObject.get("lng").toString() == "")){
                 findViewById<ImageView>(R.id.action_navigation).visibility = View.GONE
        }
        else {
            init_naviagtion(jsonObject)
            findViewById<ImageView>(R.id.action_navigation).visibility = View.VISIBLE
        }

        // Counts are shown as the reply's values turned to text. Later love replies update only
        // the love count.
        findViewById<TextView>(R.id.like_count_detail).text = jsonObject.get("love").toString()
        findViewById<TextView>(R.id.comment_count_detail).text = jsonObject.get("comment").toString()

        init_comment(jsonObject)

        // A positive imgcount replaces alist with the reply's "img" array. Otherwise the single
        // display_image becomes the only pager page.
        imgcount = jo.get("imgcount").asInt

        if (imgcount > 0) {
            val obj_result = jo.get("img").toString()
            val lobj = JSArrayObject(obj_result)

            alist = lobj.getJSObject() as ArrayList<String>
            init_img()
        } else {
            alist!!.add(jo.get("display_image").asString)
            init_img()
        }
        progressing.dismiss()
    }

    private fun setInitLove(jsonObject: JSONObject) {

        // The JSONObject from the detail reply is captured, so every later toggle reuses its id,
        // table_info and uploadKey.
        findViewById<LinearLayout>(R.id.detail_love).setOnClickListener {
            try {
                initLove(jsonObject)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    }

    private fun setLove(){
        findViewById<ImageView>(R.id.action_like_detail).setImageDrawable(resources.getDrawable(R.drawable.like_active));
        // LightingColorFilter multiplies each pixel by the first colour, then adds the second.
        // Multiplying by RED keeps only the red channel, and adding 194 raises red, capped at 255.
        val f_like = LightingColorFilter(Color.RED, Color.argb(255,194,0,0));
        findViewById<ImageView>(R.id.action_like_detail).setColorFilter(f_like)
    }

    /**
     * Repeats the empty check from updateList before wiring the click.
     */
    private fun init_naviagtion(jsonObject: JSONObject)
    {
        val la = jsonObject.get("lat").toString()
        val lo = jsonObject.get("lng").toString()
        if (!(la.isEmpty() || lo.isEmpty())) {
            setClickIconNav(la, lo)
        }
    }

    private fun setClickIconNav(la: String, lo: String) {
        findViewById<ImageView>(R.id.action_navigation).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.action_navigation).setOnClickListener {
            // The URI joins the raw strings with a comma. For example, lat "13.75" and lng "100.5"
            // give "google.navigation:q=13.75,100.5".
            var intent = Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + la+","+lo))
                    startActivity(intent)
        }
    }

    /**
     * Without a non-empty uploadKey, the comment panel gets no click listener.
     */
    private fun init_comment(jsonObject: JSONObject)
    {
        val uploadKey = jsonObject.get("uploadKey").toString()
        val tid = jsonObject.get("id").toString()
        if (!(uploadKey.isEmpty()))
        {
            setClickIconComment(uploadKey,tid)
        }

    }

    private fun setClickIconComment(uploadKey: String,tid:String) {
        findViewById<LinearLayout>(R.id.detail_comment).setOnClickListener {
            val intent = Intent(this@DetailTravelActivity, CommentActivity::class.java)
            intent.putExtra("uploadKey",uploadKey)
            intent.putExtra("tid",tid)
            startActivity(intent)
        }
    }

    /**
     * Flips the stored flag before sending the request. The icon changes at once whether or not
     * the request succeeds.
     */
    fun initLove(jsonObject:JSONObject):Boolean{

        var isLove = Prefs.getBoolean(jsonObject.get("uploadKey").toString(),false)
        if (isLove) {
            Prefs.putBoolean(jsonObject.get("uploadKey").toString(), false);
            return removeLove(jsonObject)
        }else{
            Prefs.putBoolean(jsonObject.get("uploadKey").toString(), true);
            return addLove(jsonObject)
        }
    }

    private fun addLove(jsonObject: JSONObject):Boolean{

        var like_fn = "addLove"
        var gsobj = GsonObject()
        var gson = Gson()
        // The reply's id must be numeric text for toInt to succeed.
        gsobj.id = jsonObject.get("id").toString().toInt()
        gsobj.table = jsonObject.get("table_info").toString()
        val json = gson.toJson(gsobj)

        callGetLove(like_fn,json)
        setLove() // turn the heart icon red once loved
        return true

    }


    // Same approach as callGetSync()
    private fun callGetLove(like_fn:String,json:String){
        var httpService = HttpService(like_fn, json)
        doAsync {
            val result = httpService.execute()
            uiThread {
                // A "[]" or empty reply leaves the displayed love count unchanged.
                if (result.length > 0 && result != "[]") {
                    var jo = JSONObject(result)
                    setLoveTxt(jo)

                }

            }
        }


    }



    private fun removeLove(jsonObject: JSONObject):Boolean{
        var like_fn = "removeLove"
        var gsobj = GsonObject()
        var gson = Gson()
        gsobj.id = jsonObject.get("id").toString().toInt()
        gsobj.table = jsonObject.get("table_info").toString()
        val json = gson.toJson(gsobj)
        callGetLove(like_fn,json)
        findViewById<ImageView>(R.id.action_like_detail).setImageDrawable(resources.getDrawable(R.drawable.ic_heart));
        // Black is used as both multiplier and addend, which zeroes all colour channels and leaves
        // the outline heart black.
        val f_like = LightingColorFilter(Color.BLACK, Color.BLACK);
        findViewById<ImageView>(R.id.action_like_detail).setColorFilter(f_like)
        return true
    }

    /**
     * Expects the love reply to carry a "love" field. org.json throws JSONException if it is
     * absent.
     */
    internal fun setLoveTxt(jo: JSONObject){
        findViewById<TextView>(R.id.like_count_detail).text = jo.get("love").toString()
    }

    private fun showImage(imgUrl: String) {
        val intent = Intent(this, FullscreenActivity::class.java)
        // FullscreenActivity receives a JSON array holding one ImageListObject whose img is the
        // tapped URL.
        intent.putExtra("images",Gson().toJson(listOf(ImageListObject().apply { img = imgUrl })))
        startActivity(intent)
    }

    private fun init_img()
    {
        mPagerAdapter = TopDetailImageAdapter(this, alist)
        // Both values are read from jo, so the reply must include table_file and uploadKey.
        mPagerAdapter!!.setInit(jo.get("table_file").asString, jo.get("uploadKey").asString)
        findViewById<ViewPager>(R.id.pager_img).setAdapter(mPagerAdapter)
        // With a single image the counter is blank and no page listener is attached, so
        // wrap-around never applies.
        if(alist!!.size==1) {
            findViewById<TextView>(R.id.img_count).text = ""
        }else{
            findViewById<TextView>(R.id.img_count).text = "1/" + alist!!.size
            findViewById<ViewPager>(R.id.pager_img).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {
                    mCurrentPosition = position
                    // The counter is 1-based. With 5 images, selecting position 2 shows "3/5".
                    val index = position+1
                    findViewById<TextView>(R.id.img_count).text = index.toString() + "/" + alist!!.size
                }

                override fun onPageScrollStateChanged(state: Int) {
                    // handleScrollState runs before mScrollState is updated. As a result,
                    // isScrollStateSettling sees the state that came before the current one.
                    handleScrollState(state)
                    mScrollState = state
                }

                // Starts at 0 to match the first page, and is updated only in onPageSelected.
                private var mCurrentPosition: Int = 0
                private var mScrollState: Int = 0
                private var isScroll: Boolean = false

                private fun isScrollStateSettling():Boolean {
                    return mScrollState == ViewPager.SCROLL_STATE_SETTLING
                }

                private fun handleScrollState(state:Int) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        isScroll = true
                    } else if (state == ViewPager.SCROLL_STATE_IDLE && isScroll) {
                        setNextItemIfNeeded()
                    }
                }

                private fun setNextItemIfNeeded() {
                    // If the pager settled before going idle, the swipe changed the page normally,
                    // so no jump is made. A drag that goes idle without settling is the one that
                    // may wrap.
                    if (!isScrollStateSettling()) {
                        handleSetNextItem()
                    }
                }

                // Wraps around from the first page to the last and from the last to the first
                private fun handleSetNextItem() {
                    val adapter = findViewById<ViewPager>(R.id.pager_img).getAdapter()!!
                    // For example, with 4 pages lastPosition is 3: an edge drag on page 0 jumps to
                    // 3, and one on page 3 jumps to 0.
                    val lastPosition = adapter.getCount() - 1
                    if (mCurrentPosition == 0) {
                        findViewById<ViewPager>(R.id.pager_img).setCurrentItem(lastPosition, true)
                    } else if (mCurrentPosition == lastPosition) {
                        findViewById<ViewPager>(R.id.pager_img).setCurrentItem(0, true)
                    }
                    isScroll = false
                }


            })
        }
    }

}
