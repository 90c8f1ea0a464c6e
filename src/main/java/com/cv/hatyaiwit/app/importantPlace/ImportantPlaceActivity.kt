/*
 * Shows a paged, two-column list of important places fetched from a remote service, inside a
 * navigation drawer. onCreate sets up the drawer and then checks connectivity. With no connection,
 * a status panel with a retry button replaces the list; otherwise init configures the RecyclerView
 * and requests the first page. callGetSync builds each request from start and maxRows, runs it off
 * the main thread and passes non-empty results to updateList on the UI thread. The shared fields
 * start and isLoadMore control paging, and swipe-to-refresh resets both the page and the adapter
 * before reloading.
 */
package com.cv.hatyaiwit.app.importantPlace

import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.MenuItem
import android.view.View

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.ImportantPlaceAdapter
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.GridSpacingItemDecoration
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.google.gson.Gson

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_important_place.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ImportantPlaceActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
	private lateinit var wa: ImportantPlaceAdapter
	private lateinit var lm: LinearLayoutManager
	private var pastVisiblesItems: Int = 0
	private val functionName: String = "importantPlaceList"
	/**
	 * Page index sent with each request; it grows by one per full page, so after one page of 10
	 * rows it is 1.
	 */
	private var start: Int = 0
	private val iServ: ConnectionServices = ConnectionServices()
	/**
	 * Set for each request and cleared only by an empty reply or a full page, so after a page
	 * shorter than maxRows scrolling never asks again until a refresh.
	 */
	private var isLoadMore: Boolean = false
	private var gsobj: GsonObject = GsonObject()
	private var gson: Gson = Gson()
	private var json: String = ""
	private var alist: ArrayList<String>? = null
	private var maxRows: Int = 10
	private var totalItemCount: Int = 0
	private var visibleItemCount: Int = 0
	private val iService: ConnectionServices = ConnectionServices()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_important_place)
		setSupportActionBar(toolbar)

		val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
		drawer_layout.addDrawerListener(toggle)
		toggle.syncState()

		nav_view.setNavigationItemSelectedListener(this)
		checkInternetAlert()

	}

	/**
	 * With no connection, retry calls checkInternet, which either repeats this alert or proceeds
	 * to init.
	 */
	private fun checkInternetAlert(){
		if(!iService.isInternetConnected(this)){
			val message: String = resources.getString(R.string.no_internet)
			show_status(true, message)
			retry.setOnClickListener { checkInternet() }
		}else{
			init()
		}
	}

	private fun checkInternet(){
		if(iService != null && !iService.isInternetConnected(this) ){
			checkInternetAlert()
		}else{
			init()
		}
	}

	private fun show_status(isShow: Boolean, message: String = ""){
		if(isShow){
			recyclerview.visibility = View.GONE
			show_status.visibility = View.VISIBLE
			text_status.text = message
		}else{
			recyclerview.visibility = View.VISIBLE
			show_status.visibility = View.GONE
		}
	}

	private fun init(){
		show_status(false)

		retry.setOnClickListener {
			checkInternet()
		}

		// The span count of 2 must match the column count given to the spacing decoration below.
		lm = GridLayoutManager(this, 2)
		wa = ImportantPlaceAdapter(this)

		// The 5 dp gap becomes pixels for this screen's density.
		recyclerview.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false))
		recyclerview.setItemAnimator(FadeInAnimator())
		recyclerview.getItemAnimator().addDuration = 200
		recyclerview.getItemAnimator().removeDuration = 200
		recyclerview.getItemAnimator().moveDuration = 200
		recyclerview.getItemAnimator().changeDuration = 200
		recyclerview.layoutManager = lm
		recyclerview.adapter = wa

		recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				// Only downward scrolls can trigger a load.
				if(dy > 0){
					visibleItemCount = lm.getChildCount()
					totalItemCount = lm.getItemCount()
					pastVisiblesItems = lm.findFirstVisibleItemPosition()

					if (!isLoadMore) {
						// With 10 items, 4 on screen and the first visible at position 6, 4 + 6 >=
						// 10 and 10 >= maxRows, so the next page is requested. A first page
						// shorter than maxRows never triggers paging.
						if(visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows ){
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

	private fun toggleProcessing(s: String){
		if(s == "show"){
			progressBar?.visibility = View.VISIBLE
		}else{
			progressBar?.visibility = View.GONE
		}
	}

	private fun callGetSync(){
		isLoadMore = true
		toggleProcessing("show")
		val page = start
		doAsync{
			val result = runLongTask()
			uiThread{
				toggleProcessing("hide")
				// An empty response leaves the list unchanged and clears isLoadMore, so scrolling
				// can ask again. A page asked for before a refresh reset start is dropped.
				if(result.length > 0 ){
					if (page == start) updateList(result)
				} else {
					isLoadMore = false
				}
			}
		}
	}

	private fun runLongTask(): String{
		// start is read here on the background thread, so the request uses its value when the task
		// runs.
		json = initSync()
		val httpService: HttpService = HttpService(functionName, json)
	    return httpService.execute()
	}

	private fun initSync(): String{
		gsobj.start = start
		gsobj.rows = maxRows
		return gson.toJson(gsobj)
	}

	/**
	 * Appends the parsed rows to the adapter and advances paging only when a full page arrived.
	 */
	private fun updateList(result: String){
		toggleProcessing("hide")
		var jsObj = JSArrayObject(result)
		alist = jsObj.getJSObject()
		wa.addDataArray(alist!!)
		if(alist!= null && alist!!.size == maxRows){
			start++
			isLoadMore = false
		}
		// start is still 0 only when the first page was short. An adapter that is still empty then
		// shows the no-data message in place of the list.
		if(start == 0){
			if(wa.getItemCount() == 0){
				val message: String = applicationContext.getResources().getString(R.string.nodata)
				show_status(true, message)
			}
		}
	}

	/**
	 * The spinner is stopped right after the request is sent, not when its reply arrives.
	 */
	private fun refreshItems(){
		start = 0
		wa.clearDataArray()
		callGetSync()
		onItemsLoadComplete()
	}

	private fun onItemsLoadComplete() {
		// Stop refresh animation
		swipeRefreshLayout?.isRefreshing = false
	}


	/**
	 * An open drawer is closed first; only a second back press leaves the activity.
	 */
	override fun onBackPressed() {
		if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
			drawer_layout.closeDrawer(GravityCompat.START)
		} else {
			super.onBackPressed()
		}
	}

	override fun onNavigationItemSelected(item: MenuItem): Boolean {
			CustomNavigation(this, item.itemId )
			// This class's simple name is never "MainActivity", so the activity always finishes
			// after navigating.
			if(this.javaClass.simpleName != "MainActivity") finish()
			drawer_layout.closeDrawer(GravityCompat.START)
			return true
		}

	/**
	 * At a density of 2.0, 5 dp gives 10 px.
	 */
	private fun dpToPx(dp: Int): Int {
		val r = resources
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
	}
}
