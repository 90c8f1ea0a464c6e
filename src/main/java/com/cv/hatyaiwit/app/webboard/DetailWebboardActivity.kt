/*
 * Shows the comments of one webboard entry as a paged list that it fetches from a web service in
 * pages of maxRows items. onCreate reads the entry id from the intent and checks connectivity.
 * When offline it shows a status panel with a retry button; otherwise init sets up the
 * RecyclerView, the scroll listener and pull-to-refresh, then asks for the first page. Each
 * request builds a JSON body of id, start and rows, runs HttpService on a background thread and
 * hands the result to updateList on the UI thread. The isLoadMore flag and the start counter are
 * shared by the scroll listener, the refresh and category paths and updateList, and they decide
 * when another page may be asked for.
 */
package com.cv.hatyaiwit.app.webboard

import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.WebboardCommentAdapter
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
import com.cv.hatyaiwit.app.library.module.GridSpacingItemDecoration
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.cv.hatyaiwit.app.library.utils.User
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class DetailWebboardActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private val functionName:String = "webboardDetail"

    private var alist:ArrayList<String>? = null
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private var json: String = ""
    /**
     * Page size sent as rows. A page that returns exactly this many items counts as full, and only
     * a full page allows another request.
     */
    private var maxRows : Int = 10
    /**
     * Entry id taken from the "id" extra and sent as id in every request body.
     */
    private var webboardId:Int = 0

    private val iService: ConnectionServices = ConnectionServices()

    /**
     * Set before each request and cleared only by a full page or an empty response. While it is
     * set, scrolling requests nothing.
     */
    private var isLoadMore : Boolean = false

    /**
     * Sent as start. It grows by one per full page, not by maxRows, so after two full pages it is
     * 2.
     */
    private var start:Int = 0

    /**
     * Snapshot values the scroll listener fills on each downward scroll to test whether the end of
     * the list is visible.
     */
    private var pastVisiblesItems:Int = 0
    private var visibleItemCount:Int = 0
    private var totalItemCount:Int = 0

    /**
     * Assigned in init, so the scroll and refresh callbacks that use these only exist after init
     * has run.
     */
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa:WebboardCommentAdapter

    private lateinit var user:User
    private lateinit var header:View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_detail_webboard)
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)

        val toggle = ActionBarDrawerToggle(this,findViewById(R.id.drawer_layout) as DrawerLayout,findViewById(R.id.toolbar) as Toolbar,
                R.string.navigation_drawer_open,R.string.navigation_drawer_close)
        (findViewById(R.id.drawer_layout) as DrawerLayout).addDrawerListener(toggle)
        toggle.syncState()

        (findViewById(R.id.nav_view) as NavigationView).setNavigationItemSelectedListener(this)

        val b: Bundle? = intent.extras

        // The non-null assertion throws if the activity starts with no extras; a missing "id" key
        // gives 0.
        webboardId= b!!.getInt("id")

        checkInternetAlert()
    }

    /**
     * When offline, it shows the status panel and points retry at checkInternet, which comes back
     * here for as long as there is no connection.
     */
    private fun checkInternetAlert(){
        if(iService != null) {
            if(!iService.isInternetConnected(this)){
                val message = resources.getString(R.string.no_internet)
                show_status(true, message)
                (findViewById(R.id.retry) as Button).setOnClickListener { checkInternet() }

            }else{
                init()
            }
        }
    }

    private  fun checkInternet(){
        if(iService != null) {
            if(!iService.isInternetConnected(this)){
                checkInternetAlert()
            }else{
                init()
            }
        }

    }
    /**
     * Switches between the list and the status panel; str is only used when the panel is shown.
     */
    private  fun show_status(is_show:Boolean,str:String = ""){
        if(is_show){
            (findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout).visibility = View.GONE
            (findViewById(R.id.show_status) as LinearLayout).visibility = View.VISIBLE
            (findViewById(R.id.text_status) as TextView).text = str
        }else{
            (findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout).visibility = View.VISIBLE
            (findViewById(R.id.show_status) as LinearLayout).visibility = View.GONE
        }
    }

    private fun init() {

        show_status(false)

        (findViewById(R.id.retry) as Button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                checkInternet();
            }
        })

        // A grid with one span lays items out like a vertical list and still offers
        // findFirstVisibleItemPosition for the scroll check.
        lm = GridLayoutManager(this, 1)
        wa = WebboardCommentAdapter(this)

        (findViewById(R.id.recyclerview) as RecyclerView).addItemDecoration(GridSpacingItemDecoration(1, dpToPx(0), false))
        (findViewById(R.id.recyclerview) as RecyclerView).itemAnimator = FadeInAnimator()
        (findViewById(R.id.recyclerview) as RecyclerView).itemAnimator.addDuration = 200
        (findViewById(R.id.recyclerview) as RecyclerView).itemAnimator.removeDuration = 200
        (findViewById(R.id.recyclerview) as RecyclerView).itemAnimator.moveDuration = 200
        (findViewById(R.id.recyclerview) as RecyclerView).itemAnimator.changeDuration = 200
        (findViewById(R.id.recyclerview) as RecyclerView).setLayoutManager(lm)
        (findViewById(R.id.recyclerview) as RecyclerView).adapter = wa

        (findViewById(R.id.recyclerview) as RecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Example with 10 items loaded, 4 visible and the first visible at position 6: 4 + 6
            // >= 10, and 10 >= maxRows, so the next page is requested.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount;
                    pastVisiblesItems = lm.findFirstVisibleItemPosition();
                    if (isLoadMore) {
                    } else {
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Needing at least maxRows items stops a short first page from sending
                            // further requests.
                            if(totalItemCount >= maxRows) {
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })
        (findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })

        callGetSync();
    }

    /**
     * isLoadMore is set before the background work starts, so scroll events during the request
     * cannot start a second one.
     */
    private fun callGetSync(){
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            // Runs off the main thread; start is read when the body is built here, not when
            // callGetSync was called.
            val result = runLongTask()
            uiThread {
                // An empty response ends the load, and shows the no-internet status when nothing
                // is listed.
                if(result.length > 0){
                    updateList(result)
                }else{
                    toggleProcessing("hide")
                    isLoadMore = false
                    if (wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Query for the category list that fills the spinner.
     */
    private val functionNameCate:String = "categoryList/?cmd=gallery"
    private var alistCate:ArrayList<String> = ArrayList()
    private var catelist:ArrayList<String> = ArrayList()
    private var cateid:ArrayList<String> = ArrayList()
    /**
     * Id of the chosen category. The spinner's first entry pairs with an empty id.
     */
    private var cid_choose:String = ""

    internal fun runLongTaskCate():String {
        val h = HttpService(functionNameCate,"")
        return h.execute()
    }

    /**
     * Builds catelist and cateid in step, so one index gives a category's label and its id. The
     * fixed first entry comes before the server's categories.
     */
    internal fun updateCate(result:String){
        catelist = ArrayList()
        cateid = ArrayList();

        catelist.add("ทั้งหมด");
        cateid.add("");
        val lobj = JSArrayObject(result)
        // The non-null assertion throws if JSArrayObject yields no array.
        alistCate = lobj.jsObject!!

        if(alistCate.size > 0) {
            (findViewById(R.id.spinner_block) as LinearLayout).visibility = View.VISIBLE
            for (item in alistCate){
                val parser  = JsonParser()
                val obj = parser.parse(item)
                val jo = obj as JsonObject
                catelist.add(jo.get("subject").asString)
                cateid.add(jo.get("id").asString)
            }
            val adapterCate = ArrayAdapter<String>(
                    this,
                    android.R.layout.simple_dropdown_item_1line,
                    catelist)
            (findViewById(R.id.spinner) as Spinner).adapter = adapterCate

            (findViewById(R.id.spinner) as Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // position indexes both parallel lists, so the id matches the label the user
                // picked.
                override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                    cid_choose = cateid[position];
                    resend();
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            // Restores an earlier choice by looking up its index in cateid.
            if(cid_choose != "") {
                (findViewById(R.id.spinner) as Spinner).setSelection(cateid.indexOf(cid_choose))
            }
        }else{
            (findViewById(R.id.spinner_block) as LinearLayout).visibility = View.GONE
            // With no categories the spinner block is hidden and the list is loaded directly.
            callGetSync();
        }

    }

    /**
     * Goes back to the first page and empties the adapter before fetching again, so results for
     * the new choice do not mix with old ones.
     */
    private fun resend(){
        start = 0;
        wa.clearDataArray();
        callGetSync();
    }

    private fun callGetSyncCate(){
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val result = runLongTaskCate()
            uiThread {
                if(result.length > 0){
                    updateCate(result)
                }
            }
        }
    }

    /**
     * "show" shows the bar and any other value hides it. A missing progress bar view is ignored.
     */
    private fun toggleProcessing(s:String){
        if(s == "show"){
            val bar = findViewById(R.id.progressBar) as ProgressBar?
            if(bar != null) {
                bar.visibility = View.VISIBLE
            }
        }else{
            val bar = findViewById(R.id.progressBar) as ProgressBar?
            if(bar != null) {
                bar.visibility = View.GONE
            }
        }
    }

    /**
     * Blocking call: it builds the body and waits for HttpService, so it must only run off the
     * main thread, as callGetSync does.
     */
    internal fun runLongTask():String {
        json = initSync()

        val h = HttpService(functionName,json)
        return h.execute()
    }

    /**
     * Reuses the one gsobj and overwrites its fields on each call; with start 2 the body carries
     * start 2 and rows 10.
     */
    private fun initSync():String {
        gsobj.id = webboardId
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    /**
     * Appends the page to the adapter, then updates the paging state.
     */
    internal fun updateList(result:String) {
        Log.e("updateList","updateList")

        toggleProcessing("hide")

        val jsObj = JSArrayObject(result)

        alist = jsObj.jsObject

        wa.addDataArray(alist!!)

        if(alist != null) {
            // Only an exact page of maxRows items advances start and clears isLoadMore. A shorter
            // page leaves isLoadMore set, so scrolling loads nothing more until a refresh or a new
            // category choice.
            if(alist!!.size == maxRows) {

                start++
                isLoadMore = false;
            }
        }

        // The no-data panel appears only when the first page leaves the adapter empty.
        if(start == 0) {
            if (wa.getItemCount() == 0) {
                val nodata = applicationContext.resources.getString(R.string.nodata)
                show_status(true,nodata)
            }
        }

    }



    /**
     * Resets to the first page and clears the adapter before reloading.
     */
    private fun refreshItems() {
        start = 0;
        wa.clearDataArray();
        callGetSync();
        // callGetSync returns before the request ends, so the refresh spinner stops right away
        // rather than when data arrives.
        onItemsLoadComplete();
    }

    private fun onItemsLoadComplete() {
        val layout = findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout?
        if(layout != null) {
            layout.setRefreshing(false);
        }
    }

    override fun onBackPressed() {

        // An open drawer is closed first; back leaves the activity only when the drawer is shut.
        if ((findViewById(R.id.drawer_layout) as DrawerLayout).isDrawerOpen(GravityCompat.START)) {
            (findViewById(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * CustomNavigation handles the chosen item. This class's simple name is never "MainActivity",
     * so the activity always finishes.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this,item.getItemId())
        if(javaClass.simpleName != "MainActivity") {
            finish()
        }
        (findViewById(R.id.drawer_layout) as DrawerLayout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts dp to pixels with the screen density; dp 0, as used in init, gives 0.
     */
    private fun dpToPx(dp:Int):Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Passes the clicked view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v:View) {
        CustomNavigationBottom(this,v.getId())
    }

}
