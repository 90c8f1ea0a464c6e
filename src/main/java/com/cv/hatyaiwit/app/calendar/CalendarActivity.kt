/*
 * Shows a paged list of calendar entries in a RecyclerView on a screen with a navigation drawer.
 * onCreate sets up the drawer and the header's login state, then checks connectivity: when offline
 * it shows a status panel with a retry button, otherwise init wires up the list and requests the
 * first page. Each request turns start and rows into JSON and posts it through HttpService on a
 * background thread, and the UI thread appends the parsed strings to the adapter. The start
 * counter and the isLoadMore flag are shared by the scroll listener, refreshItems and updateList,
 * and together they decide when the next page is requested.
 */
package com.cv.hatyaiwit.app.calendar

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.CalendarAdapter
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.cv.hatyaiwit.app.library.utils.User
import com.cv.hatyaiwit.app.main.LoginActivity
import com.facebook.login.LoginManager
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_calendar.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CalendarActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private var alist: ArrayList<String>? = null
    private lateinit var header: View
    /**
     * Set to true when a request begins. It is cleared only when a full page of maxRows comes
     * back, so after a short page, scrolling sends no further request.
     */
    private var isLoadMore = false
    private lateinit var lm: LinearLayoutManager
    private var pastVisiblesItems: Int = 0
    /**
     * Counts full pages received. It grows by one per full page, not by maxRows, and is sent as
     * gsobj.start.
     */
    private var start = 0
    private var totalItemCount: Int = 0
    private lateinit var user: User
    private var visibleItemCount: Int = 0
    private lateinit var wa: CalendarAdapter
    private val fn_name = "calendarList"
    private val gsobj = GsonObject()
    private val gson = Gson()
    private var json = ""
    /**
     * Page size sent as rows. It is also the minimum list length before scrolling can trigger
     * another page.
     */
    private var maxRows = 10

    private val iService: ConnectionServices? = ConnectionServices()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()
        checkInternetAlert()
    }


    /**
     * The header must be fetched before the login and logout handlers and checkLogin can find
     * their views inside it.
     */
    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        }
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")

            builder.setPositiveButton("ยืนยัน") { dialogInterface, which ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }

            builder.setNegativeButton("ยกเลิก") { dialog, which -> dialog.dismiss() }

            builder.show()

        }
    }

    /**
     * Builds a fresh User on each call, so it reflects data just cleared by logout. It shows
     * exactly one of the not_login and loged_in header blocks.
     */
    private fun checkLogin() {
        user = User(this);

        if (user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.getUserAvatar())
        Glide.with(this).load(user.getUserAvatar()).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }


    /**
     * Facebook's LoginManager is signed out only for the "fb" login type. Stored user data is
     * always cleared, and the header is then redrawn.
     */
    fun logout() {
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    //*********************** show_status *******************************
    private fun checkInternetAlert() {
        // A null iService skips the check and goes straight to init.
        if (iService != null && !iService.isInternetConnected(this)) {
            val message = resources.getString(R.string.no_internet)
            show_status(true, message)
            // Retry re-enters checkInternet, which loops back here while the device is still
            // offline and rebinds this listener.
            retry.setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }

    private fun checkInternet(){
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Swaps the list container with the status panel. Hiding the status panel restores the list.
     */
    private fun show_status(is_show: Boolean, str: String?= "") {
        if (is_show) {
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = str
        } else {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    //**********************init******************************
    private fun init() {

        show_status(false)

        // Retry stays bound after init, because updateList can show the status panel again when no
        // data comes back.
        retry.setOnClickListener { checkInternet() }


        lm = LinearLayoutManager(this)

        wa = CalendarAdapter(this)

        recyclerview.itemAnimator = FadeInAnimator()
        // Durations are in milliseconds and apply to add, remove, move and change animations
        // alike.
        recyclerview.itemAnimator.addDuration = 200
        recyclerview.itemAnimator.removeDuration = 200
        recyclerview.itemAnimator.moveDuration = 200
        recyclerview.itemAnimator.changeDuration = 200

        recyclerview.layoutManager = lm
        recyclerview.adapter = wa
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // Only downward scrolls are checked, so scrolling up never loads more.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Example with maxRows 10: 5 visible items, first visible at 6 and 10 in
                        // total gives 11 >= 10, and the total is at least 10, so the next page is
                        // fetched. A first page shorter than maxRows never passes this test.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows) {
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


    //**************************** toggleProcessing *****************************
    private fun toggleProcessing(s: String?) {

        if (s == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    //**************************** callGetSync *****************************
    private fun callGetSync() {

        // Set before the async work starts so that scroll events arriving during the request do
        // not start duplicate fetches.
        isLoadMore = true
        toggleProcessing("show")

        doAsync {

            val result = runLongTask()

            uiThread {
                // Only a non-empty response reaches updateList.
                if (result.length > 0) {
                    updateList(result)
                }
            }

        }
    }

    /**
     * Runs on the doAsync background thread. It overwrites json with the current paging request
     * before posting it under fn_name.
     */
    internal fun runLongTask(): String {
        json = initSync()
        val httpService = HttpService(fn_name, json)
        return httpService.execute()
    }

    private fun initSync(): String {

        // The same gsobj is reused, so only start and rows change between requests.
        gsobj.start = start
        gsobj.rows = maxRows

        return gson.toJson(gsobj)
    }


    internal fun updateList(result: String) {

        Log.e("updateList", result)

        toggleProcessing("hide")

        val jsObj = JSArrayObject(result)
        alist = jsObj.jsObject
        wa.addDataArray(alist!!)
        // With maxRows 10, a 10-item page moves start from 0 to 1 and reopens loading. A 7-item
        // page leaves start unchanged and loading closed.
        if (alist?.size == maxRows) {
            start++
            isLoadMore = false
        }

        // Only while no full page has arrived: an empty adapter then hides the list behind the "no
        // data" status.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    /**
     * start is reset and the adapter cleared before the fetch, so the first page replaces the old
     * list instead of adding to it.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Called straight away, not when the async fetch finishes: the swipe spinner stops at once
        // and progressBar shows the loading state instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // This class's simple name is CalendarActivity, so the check always passes and the
        // activity finishes after CustomNavigation runs.
        if (this.javaClass.simpleName != "MainActivity") {
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts density-independent pixels using the display metrics, rounded to the nearest pixel.
     * For example, 16 dp at a density of 2.0 gives 32.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Takes the clicked View and hands its id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
