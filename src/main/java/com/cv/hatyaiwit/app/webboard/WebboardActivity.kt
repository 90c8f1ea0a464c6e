/*
 * Shows a paged webboard list in a RecyclerView inside a navigation drawer, with a keyword search
 * and a button that opens TopicActivity. On create, a connectivity check either shows a status
 * panel with a retry button or runs init, which builds the list and sends the first request. Each
 * request goes through callGetSync: initSync packs the category id, page counter, page size and
 * keyword into JSON, HttpService runs off the UI thread, and updateList appends the parsed rows to
 * the adapter. The fields start and isLoadMore are shared by this request path, the scroll
 * listener, search and pull-to-refresh, and together decide whether another page may be requested.
 */
package com.cv.hatyaiwit.app.webboard

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.WebboardAdapter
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

import kotlinx.android.synthetic.main.activity_webboard.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class WebboardActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // An open drawer takes the back press and is closed; only with it closed does the activity
        // handle back normally.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webboard)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        // This either loads the list or shows the offline panel; the search button set below still
        // works offline, where getSearch retries the check.
        checkInternetAlert()

        gotoTopic.setOnClickListener({
            val i = Intent(this@WebboardActivity, TopicActivity::class.java)
            startActivity(i)
        })

        searchBtn.setOnClickListener {
            getSearch()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // The simple name here is WebboardActivity, so the check passes and this screen closes
        // after the item id is handed to CustomNavigation.
        if(!this.javaClass.simpleName.equals("MainActivity"))
            finish()
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }


    /**
     * The scroll fields below are written only by the scroll listener in init.
     */
    private var totalItemCount = 0
    private lateinit var lm : LinearLayoutManager
    private var visibleItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * Page counter sent as start in each request; it rises by one only after a response of exactly
     * maxRows items, and search and refresh reset it to 0.
     */
    private var start=0
    /**
     * True while a request is pending or after a short page; the scroll listener asks for no
     * further page while it is set.
     */
    private var isLoadMore=false
    private var alist: ArrayList<String>? = null
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var header: View? = null
    private val functionName = "webboardList"
    private var json=""
    /**
     * Rows asked for per request; a response of this size is taken to mean more pages may follow.
     */
    private var maxRows=10
    private var user: User? = null
    private val iService = ConnectionServices()
    private var alistCate: ArrayList<String> = ArrayList()
    private var catelist: ArrayList<String> = ArrayList()
    private var cateid: ArrayList<String> = ArrayList()
    /**
     * Sent as cid in every request; it stays empty unless a category is picked.
     */
    private var cid_choose=""

    private val functionNameCate="categoryList/?cmd=gallery"
    private lateinit var wa: WebboardAdapter
    private var keyword: String=""

    private fun getSearch() {
        searchText.setError(null)
        keyword=searchText.text.toString()

        var cancel = false
        var focusView: View? = null

        // Require a non-empty search keyword.
        if (TextUtils.isEmpty(keyword)) {
            searchText.setError(getString(R.string.error_field_required))
            focusView = searchText
            cancel = true
        }

        if (cancel) {
            focusView?.requestFocus()
        } else if (!::wa.isInitialized) {
            // Opened offline, the list was never set up: check again, and once online load it
            // with the keyword.
            checkInternetAlert()
        } else {
            // ค้นหา
            start=0
            // A new keyword restarts paging from the first page on an emptied adapter.
            wa.clearDataArray()
            // Hides the status panel in case an earlier empty or failed load left it showing.
            show_status(false)
            callGetSync()
        }
    }

    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val msg=resources.getString(R.string.no_internet)
            show_status(true,msg)
            // The retry button goes through checkInternet, which clears the keyword, so a retry
            // loads the list without a search filter.
            retry.setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            keyword = ""
            init()
        }
    }

    private fun show_status(is_show: Boolean, text: String = "") {
        // Status and list are never shown together: showing one hides the other.
        if(is_show==true) {
            swipeRefreshLayout.visibility= View.GONE
            show_status.visibility= View.VISIBLE
            text_status.text=text
        } else {
            swipeRefreshLayout.visibility= View.VISIBLE
            show_status.visibility= View.GONE
        }
    }

    private fun init() {
        show_status(false)

        retry.setOnClickListener({
            checkInternet()
        })

        // A one-span GridLayoutManager gives a single column; it is held as a LinearLayoutManager
        // so the scroll listener can call findFirstVisibleItemPosition.
        lm= GridLayoutManager(this,1)
        wa= WebboardAdapter(this)
        // dpToPx(0) is 0, so this decoration adds no spacing between rows.
        recyclerview.addItemDecoration(GridSpacingItemDecoration(1, dpToPx(0), false))
        recyclerview.setItemAnimator(FadeInAnimator())
        recyclerview.getItemAnimator().setAddDuration(200)
        recyclerview.getItemAnimator().setRemoveDuration(200)
        recyclerview.getItemAnimator().setMoveDuration(200)
        recyclerview.getItemAnimator().setChangeDuration(200)
        recyclerview.layoutManager=lm
        recyclerview.adapter=wa

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Last row reached: with 10 rows loaded, the first visible at position 4
                        // and 6 rows on screen, 6 + 4 >= 10 triggers the next page.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // A list shorter than one page has nothing more to fetch.
                            if(totalItemCount>=maxRows) {
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })

        // Pull-to-refresh reloads from the first page with the current keyword and category.
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }

        callGetSync()
    }

    fun runLongTaskCate(): String {
        val httpService = HttpService(functionNameCate, "")
        return httpService.execute()
    }

    fun updateCate(result: String) {
        catelist= ArrayList()
        cateid= ArrayList()
        catelist.add("ทั้งหมด")
        cateid.add("")

        var lobj=JSArrayObject(result)
        alistCate = lobj.getJSObject()!!
        if(alistCate.size>0) {
            spinner_block.visibility= View.VISIBLE
            for (o in alistCate) {
                val jsonParser = JsonParser()
                val jo = jsonParser.parse(o) as JsonObject

                catelist.add(jo["subject"].asString)
                cateid.add(jo["id"].asString)
            }

            val adapterCate = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)
            spinner.setAdapter(adapterCate)

            spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    cid_choose = cateid.get(position)
                    resend()
                }
                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            })

            if(cid_choose!="") {
                spinner.setSelection(cateid.indexOf(cid_choose))
            }

        } else {
            spinner_block.visibility= View.GONE
            callGetSync()
        }
    }

    private fun resend() {
        start=0
        wa.clearDataArray()
        callGetSync()
    }

    private fun callGetSyncCate() {
        isLoadMore=true
        toggleProcessing("show")

        doAsync {
            val result = runLongTaskCate()
            uiThread {
                if (result.length > 0) {
                    updateCate(result)
                }
            }
        }
    }

    private fun toggleProcessing(s: String) {
        // Any argument other than "show" hides the progress bar.
        if(s.equals("show")) {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            if (progressBar != null)
                progressBar.visibility = View.VISIBLE
        } else {

            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            if (progressBar != null)
                progressBar.visibility = View.GONE
        }
    }

    /**
     * Marks a load in progress before the request starts, so the scroll listener cannot queue a
     * second page; a full page clears it again in updateList, and so does a failed request.
     */
    private fun callGetSync() {
        isLoadMore=true
        toggleProcessing("show")

        doAsync {
            val result = runLongTask()
            uiThread {
                // An empty response is treated as a failed request: paging is released, and if
                // nothing is listed the offline message is shown.
                if (result.length > 0) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore=false
                    if (wa.itemCount==0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    fun runLongTask(): String {
        // Runs on the background thread; the json field is overwritten by every request.
        json=initSync()
        val httpService = HttpService(functionName, json)
        return httpService.execute()
    }

    private fun initSync(): String {
        // gsobj is one shared object, so each request overwrites the values of the previous one
        // before serialising.
        gsobj.cid=cid_choose
        gsobj.start=start
        gsobj.rows=maxRows
        gsobj.keyword=keyword

        return gson.toJson(gsobj)
    }

    fun updateList(result: String) {
        Log.e("updateList","updateList")
        toggleProcessing("hide")
        val lobj= JSArrayObject(result)
        alist = lobj.getJSObject()
        // Rows are appended, so pages accumulate until a search or refresh clears the adapter.
        wa.addDataArray(alist!!)

        // With maxRows 10, a page of 10 moves start from 0 to 1 and frees the scroll listener; a
        // page of 4 leaves isLoadMore true, which ends paging.
        if(alist?.size==maxRows) {
            start++
            isLoadMore=false
        }

        // start can still be 0 here only when the first page came back short, so an empty adapter
        // now means the query found nothing.
        if(start==0) {
            if (wa.itemCount==0) {
                val msg = applicationContext.resources.getString(R.string.nodata)
                show_status(true, msg)
            }
        }
    }

    private fun refreshItems() {
        start=0
        wa.clearDataArray()
        callGetSync()
        // The swipe indicator is stopped right after the request starts, not when it finishes; the
        // progress bar marks the load meanwhile.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if(swipeRefreshLayout!=null)
            swipeRefreshLayout.setRefreshing(false)
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Converts with the screen density: at density 2.0, 8 dp becomes 16 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    fun customClickBottom(v: View) {
        // Hands the clicked view's id to CustomNavigationBottom.
        CustomNavigationBottom(this,v.id)
    }
}
