/*
 * Shows a drawer screen with a two-column grid of travel entries, fetched page by page from a
 * remote service. On create it checks connectivity. When offline it shows a status panel with a
 * retry button; when online, init sets up the list, the scroll listener and pull-to-refresh, then
 * asks for the first page. Each request turns start and maxRows into JSON, sends it through
 * HttpService on a background thread, and hands the result to updateList on the UI thread. The
 * fields start and isLoadMore are shared by the scroll listener, refresh and the async callback,
 * and they decide which page is fetched and whether another fetch may begin.
 */
package com.cv.hatyaiwit.app.travel

import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.TravelAdapter
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
import com.cv.hatyaiwit.app.library.module.GridSpacingItemDecoration
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.google.gson.Gson

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_travel.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class TravelActivity  : AppCompatActivity(),NavigationView.OnNavigationItemSelectedListener {
    private var alist: ArrayList<String>? = null  //null arraylist
    private var isLoadMore: Boolean = false   //check load more
    private lateinit var lm:LinearLayoutManager
    /**
     * These three counters are refilled from the layout manager on each downward scroll and are
     * used only by the load-more check.
     */
    private var pastVisiblesItems: Int = 0
    /**
     * Sent to the service as start; it grows by one for each full page received, not by the number
     * of rows, and refresh sets it back to 0.
     */
    private var start: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private lateinit var wa:TravelAdapter
    private val functionName:String = "travelList"
    private val iServ:ConnectionServices = ConnectionServices()
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json:String = ""
    /**
     * Rows asked for per request; it is also the minimum adapter size before scrolling may trigger
     * more loading.
     */
    private var maxRows:Int = 10
    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_travel)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        checkInternetAlert()
    }

    /**
     * When offline, the retry button rechecks connectivity through checkInternet, so the panel can
     * be retried any number of times.
     */
    private fun checkInternetAlert(){
        if (!iService.isInternetConnected(this)) {
            val no_internet = resources.getString(R.string.no_internet)
            show_status(true,no_internet)
            retry.setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }

    /**
     * Offline, it goes back through checkInternetAlert so the message is shown again and retry
     * stays bound.
     */
    private fun checkInternet(){
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    private fun show_status(is_show:Boolean, text:String = "") {
        if(is_show) {
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
        } else {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    /**
     * Retry is rebound here because the status panel is hidden, and the first page is requested at
     * the end.
     */
    private fun init(){
        show_status(false)
        retry.setOnClickListener{
            checkInternet()
        }
        // GridLayoutManager extends LinearLayoutManager, so lm can hold it and
        // findFirstVisibleItemPosition still works.
        lm = GridLayoutManager(this, 2)
        wa = TravelAdapter(this)
        // The span count of 2 matches the grid, and 5dp is converted to pixels for the spacing.
        recyclerview.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false))
        recyclerview.itemAnimator = FadeInAnimator()
        recyclerview.itemAnimator.addDuration = 200
        recyclerview.itemAnimator.removeDuration = 200
        recyclerview.itemAnimator.moveDuration = 200
        recyclerview.itemAnimator.changeDuration = 200

        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        recyclerview.addOnScrollListener( object : RecyclerView.OnScrollListener() {
            override fun onScrolled( recyclerView: RecyclerView , dx: Int , dy: Int ) {

                // Only downward scrolls are checked; upward scrolls and dy of 0 are ignored.
                if ( dy > 0 ) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if ( !isLoadMore ) {
                        // Example: with 10 items, the first visible at 8 and 2 children visible, 2
                        // + 8 >= 10 and 10 >= maxRows, so the next page loads. A first page
                        // shorter than maxRows never meets the second test.
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount >= maxRows) {
                            callGetSync()
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener {
            refreshItems()
        }

        callGetSync()
    }

    private fun toggleProcessing(state:String) {
        if (state == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    private fun callGetSync() {
        // Set before the background call so further scroll events don't start a second load; it is
        // cleared when a full page or an empty response arrives.
        isLoadMore= true
        toggleProcessing("show")
        // Remembers which start this request was for, so the callback can compare it after a
        // refresh.
        val page = start
        doAsync {
            val result = runLongTask()
            uiThread {
                // A page asked for before a refresh reset start is dropped. An empty response hides
                // the progress bar and clears isLoadMore, so scrolling can ask for the page again.
                if(result.length > 0) {
                    if (page == start) updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                }
            }
        }
    }

    /**
     * Called inside doAsync, off the UI thread; the body is built from start as it is at that
     * moment.
     */
    internal fun runLongTask():String{
        json = initSync()
        val httpService = HttpService(functionName,json)
        return httpService.execute()
    }

    /**
     * Reuses the one gsobj instance, overwriting start and rows on every call.
     */
    private fun initSync():String {
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    /**
     * Parses the response into strings and appends them to the adapter.
     */
    internal fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        val jsObj = JSArrayObject(result)
        alist = jsObj.getJSObject()
        wa.addDataArray(alist!!)

        if ( alist != null ) {
            // Example: with maxRows 10, a 10-row page moves start from 0 to 1. A 7-row page leaves
            // start and isLoadMore unchanged, so scrolling fetches nothing more; only refresh
            // sends a new request.
            if(alist!!.size == maxRows) {
                start++
                isLoadMore = false
            }
        }

        // Shows the status panel with its fixed message only when the first page left the adapter
        // empty.
        if ( start == 0 ) {
            if ( wa.itemCount == 0 ) {
                show_status(true,"ไม่พบข้อมูล")
            }
        }
    }

    /**
     * Resetting start makes any reply still in flight for an older page fail the page == start
     * test and be dropped.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()

        callGetSync()
        // The refresh spinner is stopped right away rather than when the reply arrives; the
        // progress bar shows the load instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout?.isRefreshing = false
    }

    /**
     * An open drawer is closed first; only a second back press leaves the screen.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this,item.itemId)
        // For an instance of this class the simple name is TravelActivity, so the activity
        // finishes after navigating.
        if(javaClass.simpleName != "MainActivity") finish()
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Example: 5dp at density 2.0 gives 10 pixels after rounding.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Forwards the clicked view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this,v.id)
    }
}
