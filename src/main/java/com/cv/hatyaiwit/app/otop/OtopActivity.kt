/*
 * Shows a two-column grid of OTOP items fetched page by page from an HTTP service, inside a screen
 * with a navigation drawer whose header reflects the stored login state. onCreate wires the drawer
 * and header, then checkInternetAlert either shows a status panel with a retry button or calls
 * init, which builds the grid and asks for the first page. Each request serializes start and
 * maxRows to JSON on a background thread, and updateList appends the returned items on the UI
 * thread. The fields start and isLoadMore are shared by the scroll listener, the request code and
 * refresh, and together decide when another page may be asked for.
 */
package com.cv.hatyaiwit.app.otop

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.OtopAdapter
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
import com.cv.hatyaiwit.app.library.module.GridSpacingItemDecoration
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.cv.hatyaiwit.app.library.utils.User
import com.cv.hatyaiwit.app.main.LoginActivity
import com.facebook.login.LoginManager
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class OtopActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private lateinit var header: View
    private lateinit var user: User
    /**
     * True while a request is in flight and also after a short page arrives; the scroll listener
     * only asks for more while it is false.
     */
    private var isLoadMore: Boolean = false
    private var alist: ArrayList<String>? = null

    /**
     * Name of the remote function passed to HttpService together with the JSON body of each
     * request.
     */
    private val functionName = "otopList"
    private val gsobj = GsonObject()
    private val gson = Gson()
    /**
     * Holds the last request body built by initSync; overwritten on every request.
     */
    private var json = ""
    private lateinit var wa: OtopAdapter
    private lateinit var lm: LinearLayoutManager
    /**
     * These three scroll metrics are recomputed on each downward scroll in onScrolled and are not
     * read elsewhere.
     */
    private var visibleItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Page size sent as rows; a response of exactly this many items counts as a full page, and the
     * scroll listener needs at least this many items loaded before paging.
     */
    private var maxRows = 10
    /**
     * Advanced by one per full page rather than by maxRows, so after two full pages the next
     * request sends start 2 with rows 10; refreshItems resets it to 0.
     */
    private var start: Int = 0
    private val iService = ConnectionServices()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otop)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val toggle = ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        setupNavigationUser()

        // Connectivity is checked last, after the header is set up; the grid is only built once
        // init runs.
        checkInternetAlert()
    }

    /******************************************** LOGIN ***********************************************/
    private fun setupNavigationUser() {
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        // A null tint list keeps the menu icons in their own colours instead of tinting them.
        findViewById<NavigationView>(R.id.nav_view).itemIconTintList = null
        // The login, logout, avatar and name views are all looked up inside this header, so it
        // must be assigned before setLoginButton, setLogOut and checkLogin run.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)

        /*Login Button*/
        setLoginButton()

        /*login out button*/
        setLogOut()

        /*Check Is logged in?*/
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val i = Intent(this@OtopActivity, LoginActivity::class.java)
            startActivity(i)
        }
    }

    // Set Logout action
    private fun setLogOut() {
        // Only the positive button logs out and shows the toast; the negative button just
        // dismisses the dialog.
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            //set alert dialog
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(
                        applicationContext,
                        "ออกจากระบบแล้ว",
                        Toast.LENGTH_SHORT
                ).show()
            }

            builder.setNegativeButton("ยกเลิก") { dialog, _ -> dialog.dismiss() }
            builder.show()
        }
    }

    /**
     * A new User is built on each call so the current stored state is read; exactly one of the two
     * header sections is shown. After logout this flips the header back to the logged-out section.
     */
    private fun checkLogin() {
        user = User(this)
        if (user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    /**
     * The avatar URL is loaded with Glide, center-cropped and cached on disk, into the round image
     * view in the header.
     */
    private fun setLogInNav() {
        Log.e("userAvatar", user.getUserAvatar())
        val manager = Glide.with(this)
        val builder = manager.load(user.getUserAvatar())
        builder.centerCrop()
        builder.diskCacheStrategy(DiskCacheStrategy.ALL)
        builder.into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    // Logout Action
    fun logout() {
        // For a login type of "fb" the Facebook SDK session is closed as well; other types only
        // have their local data cleared.
        if (user.getLogInType() == "fb") {
            //fb logout
            LoginManager.getInstance().logOut()
        }

        //clear all user data from machine and reload navigation
        user.clearUserData()
        checkLogin()
    }
    /******************************************** INIT ***********************************************/

    private fun checkInternetAlert() {
        // When offline the list is hidden and the no_internet message is shown, and the retry
        // button rechecks through checkInternet.
        if (!iService.isInternetConnected(this)) {
            val message = resources.getString(R.string.no_internet)
            showStatus(true, message)
            findViewById<Button>(R.id.retry).setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }

    /**
     * Runs the same test again; if still offline it goes back through checkInternetAlert, which
     * sets the message and the retry listener again.
     */
    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * The list and the status panel are shown one at a time; str is only used when showing the
     * panel.
     */
    private fun showStatus(isShow: Boolean, str: String = "") {
        if (isShow) {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = str
        } else {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    // Sets up the list, its paging and refresh, then loads the first page
    private fun init() {
        showStatus(false)
        // Rebinds retry so that pressing it later rechecks connectivity.
        findViewById<Button>(R.id.retry).setOnClickListener {
            checkInternet()
        }

        // GridLayoutManager extends LinearLayoutManager, so lm can hold it and
        // findFirstVisibleItemPosition works on the grid.
        lm = GridLayoutManager(this, 2)
        wa = OtopAdapter(this)
        // Spacing for two columns, with 5dp converted to pixels through dpToPx.
        findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false))
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator = FadeInAnimator()
        // Add, remove, move and change animations each run for 200 ms.
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator.addDuration = 200
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator.removeDuration = 200
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator.moveDuration = 200
        findViewById<RecyclerView>(R.id.recyclerview).itemAnimator.changeDuration = 200
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = lm
        findViewById<RecyclerView>(R.id.recyclerview).adapter = wa

        findViewById<RecyclerView>(R.id.recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked. Example: 4 child views visible, first visible
                // position 16 and 20 items loaded give 4 + 16 >= 20, and 20 >= 10, so the next
                // page is asked for if no load is pending.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore)
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount)
                            if (totalItemCount >= maxRows) {
                            callGetSync()
                        }
                }
            }
        })

        // Pull-to-refresh reloads from the first page through refreshItems.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refreshItems() }
        callGetSync()
    }

    // This Function to toggle processing
    private fun toggleProcessing(s: String) {
        // Any string other than "show" hides the bar; the null check covers a layout with no
        // progressBar.
        if (s == "show") {
            val bar = findViewById<ProgressBar>(R.id.progressBar)
            if (bar != null)
                bar.visibility = View.VISIBLE
        } else {
            val bar = findViewById<ProgressBar>(R.id.progressBar)
            if (bar != null)
                bar.visibility = View.GONE
        }
    }

    /******************************************** SYNC ***********************************************/

    // This Function to call sync
    private fun callGetSync() {
        // Set before the request and cleared in updateList when a full page arrives, or when the
        // response is empty. A short page leaves it true, so scrolling requests no further pages
        // until a refresh.
        isLoadMore = true
        //show progressbar
        toggleProcessing("show")
        // Example: page 3 is requested, then a refresh sets start to 0; when the old response
        // arrives, 3 != 0 and it is discarded.
        val page = start
        doAsync {
            // Runs off the UI thread through doAsync; the string is handed back to the UI thread
            // through uiThread.
            val result = runLongTask()
            uiThread {
                // A page asked for before a refresh reset start is dropped. An empty response
                // leaves the list as it was and ends the load, so scrolling can ask again.
                if (result.isNotEmpty()) {
                    if (page == start) updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                }
            }
        }
    }

    /**
     * Builds the request body from the current start and maxRows, then returns the raw string from
     * HttpService.execute; callGetSync calls it inside doAsync.
     */
    fun runLongTask(): String {
        json = initSync()
        // Call Api
        val httpService = HttpService(functionName, json)
        return httpService.execute()
    }

    /**
     * The single GsonObject is reused, so each call overwrites its start and rows before Gson
     * serializes it.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    /**
     * Parses the response with JSArrayObject and appends its items to the adapter. Only a page of
     * exactly maxRows items advances start and clears isLoadMore: 10 items move start from 0 to 1
     * and let scrolling fetch again, while 7 items leave start unchanged. If start is still 0 and
     * the adapter is empty, the no-data message replaces the list.
     */
    fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        val jsObj = JSArrayObject(result)
        alist = jsObj.jsObject

        wa.addDataArray(alist!!)
        if (alist != null) {
            if (alist?.size == maxRows) {
                start++
                isLoadMore = false
            }
        }
        if (start == 0) {
            if (wa.itemCount == 0)
                showStatus(true, "ไม่พบข้อมูล")
        }
    }


    // This Function to refresh items
    private fun refreshItems() {
        // The adapter is emptied and start is reset before the request, so the response rebuilds
        // the list from the first page; the refresh spinner is cleared right after the request
        // starts, not when it returns.
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }


    private fun onItemsLoadComplete() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
    }


    /******************************************** NAVIGATION FUNCTION ***********************************************/
    override fun onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The item id is passed to CustomNavigation; this class's simple name is OtopActivity, so the
     * name test passes and the activity finishes on every selection.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        CustomNavigation(this, item.itemId)
        if (this::class.java.simpleName != "MainActivity")
        //  while click sub window, close this
            finish()

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Scales by the display density; with a density of 2.0, dpToPx(5) returns 10.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /******************************************** CLICK FUNCTION ***********************************************/
    fun customClickBottom(v: View) {
        // Passes the id of the clicked view to CustomNavigationBottom.
        CustomNavigationBottom(this, v.id)
    }

}
