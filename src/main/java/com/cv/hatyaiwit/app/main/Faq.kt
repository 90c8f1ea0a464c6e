/*
 * Shows a full-height bottom sheet with a paged, searchable list that is fetched from the remote
 * function faqList. On construction the sheet is sized to the screen and connectivity is checked.
 * With no connection a status panel and retry button appear; otherwise init sets up the
 * RecyclerView and its scroll paging, then loads the first page. Each fetch turns keyword, start
 * and rows into JSON, runs HttpService in the background, and hands the reply to updateList on the
 * UI thread. The search, refresh and scroll paths share start, keyword and isLoadMore, and
 * isLoadMore stops a new fetch from starting while it is set.
 */
package com.cv.hatyaiwit.app.main

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.FaqAdapter
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.google.gson.Gson

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.uiThread

class Faq(context: Context): BottomSheetDialog(context){
    private val functionName 	= 	"faqList"
    private var gsobj			= 	GsonObject()
    private var gson			= 	Gson()
    private var json            =   ""
    private var start 			= 	0
    private var keyword         =   ""
    private var maxRows			= 	10
    private var isLoadMore		= 	false
    private var totalItemCount	= 	0
    private var visibleItemCount   =   0
    /**
     * Holds the rows parsed from the latest reply, so its size tells whether that page was full.
     */
    private var alist           =   null as ArrayList<String>?
    private var pastVisiblesItems  =   0
    private var wa                      =FaqAdapter(context)
    private lateinit var lm             :LinearLayoutManager
    private val iService         =   ConnectionServices()
    init {
        val bottomSheetView = layoutInflater.inflate(R.layout.bottom_faq, null)
        setContentView(bottomSheetView)
        val parent = bottomSheetView.parent as View
        val bottomSheetBehavior = BottomSheetBehavior.from(parent)
        bottomSheetView.measure(0, 0)
        val display = DisplayMetrics()
        window!!.windowManager.defaultDisplay.getMetrics(display)
        val height = display.heightPixels
        Log.e("screenHeight", "$height")
        // Both the content container and the peek height are set to the screen height, so the
        // sheet opens at full height rather than partly collapsed.
        find<LinearLayout>(R.id.sc_height).layoutParams.height = height
        bottomSheetBehavior.peekHeight = height

        find<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        checkInternetAlert()
        setSearchButton()
    }

    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(context)) {
            val message = context.resources.getString(R.string.no_internet)
            show_status(true, message)
            // Retry repeats the check, so the panel stays until a connection is found.
            find<Button>(R.id.retry).setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }
    private fun checkInternet() {
        if (!iService.isInternetConnected(context)) {

            checkInternetAlert()

        } else {

            init()

        }
    }
    /**
     * True hides the list and shows the message panel, and false reverses this; the message is
     * used only when showing.
     */
    private fun show_status(isShow: Boolean, message: String = ""){
        if (isShow) {
            find<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE

            find<LinearLayout>(R.id.show_status).visibility = View.VISIBLE

            find<TextView>(R.id.text_status).text =
                message
            Log.e("test", "666666")
        } else {
            find<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            find<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    /**
     * Called again by each search, so it builds a fresh adapter and layout manager each time and
     * drops the rows already shown.
     */
    private fun init() {
        show_status(false)
        find<Button>(R.id.retry).setOnClickListener {
            checkInternet()
        }
        lm		=	LinearLayoutManager(context)
        wa      =	FaqAdapter(context)
        find<RecyclerView>(R.id.recyclerview).itemAnimator = FadeInAnimator()
        find<RecyclerView>(R.id.recyclerview).itemAnimator.addDuration = 200
        find<RecyclerView>(R.id.recyclerview).itemAnimator.removeDuration = 200
        find<RecyclerView>(R.id.recyclerview).itemAnimator.moveDuration = 200
        find<RecyclerView>(R.id.recyclerview).itemAnimator.changeDuration = 200
        find<RecyclerView>(R.id.recyclerview).layoutManager = lm
        find<RecyclerView>(R.id.recyclerview).adapter = wa

        find<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    visibleItemCount = lm.getChildCount();
                    totalItemCount = lm.getItemCount();
                    pastVisiblesItems = lm.findFirstVisibleItemPosition();
                    if (!isLoadMore) {
                        // Example: 6 children visible from position 4 with 10 items gives 6 + 4 >=
                        // 10, so the end of the list is reached; the next check needs at least
                        // maxRows items, so a short first page never pages.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            if (totalItemCount >= maxRows) {
                                callGetSync()
                            }
                        }
                    }

                }
            }
        })
        find<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }
        // Load items
        callGetSync()
    }

    private fun setSearchButton() {
        find<ImageView>(R.id.search).setOnClickListener {
            start = 0
            wa.clearDataArray()
            keyword = find<AutoCompleteTextView>(R.id.chat_input).text.toString()
            init()
            Log.e("keyword", "$keyword")
        }
    }
    private fun callGetSync() {
        // Set before the background work starts; it is cleared only on an empty reply or a full
        // page, so a short page leaves it set and ends paging.
        isLoadMore = true
        // Show the indeterminate progress bar to indicate loading is in progress
        toggleProcessing("show")
        doAsync {
            //background code
            val result = runLongTask()
            uiThread {
                //update the ui from here
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    if (start == 0) show_status(true, context.resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Blocks while the request runs, so it is called only inside doAsync.
     */
    internal fun runLongTask(): String {
        json = initSync()
        val service = HttpService(functionName, json)
        return service.execute()
    }
    private fun initSync(): String {
        gsobj.keyword = keyword
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    internal fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        val jsObj = JSArrayObject(result)

        alist = jsObj.getJSObject()
        wa.addDataArray(alist!!)
        // A full page of 10 rows moves start from 0 to 1 and allows the next scroll load, so start
        // counts pages, not rows.
        if (alist?.size == maxRows) {
            start++
            isLoadMore = false
        }
        // start is still 0 only when the first page was short; if it also added no rows, a fixed
        // empty message is shown.
        if (start == 0) {
            if (wa.getItemCount() == 0) {
                Log.e("test", "55555")
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    /**
     * The swipe spinner is stopped right after the fetch is queued, not when it ends, and the
     * progress bar shows the real loading state.
     */
    private fun refreshItems() {
        // Load items
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Load complete
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {

        val layout = find<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        layout.setRefreshing(false)
    }
    // Show or hide the progress bar
    private fun toggleProcessing(state: String) {
        val bar = find<ProgressBar>(R.id.progressBar)
        // Any state other than "show" hides the bar.
        bar.setVisibility(if (state == "show") View.VISIBLE else View.GONE)
    }
}
