/*
 * Shows the signed-in user's contact-us entries in a paged list on a screen with a navigation
 * drawer. onCreate sets up the drawer and fills its header from User state, then either shows a
 * retry panel when offline or calls init, which builds the RecyclerView and fetches the first
 * page. Each page is fetched by callGetSync on a background thread: initSync turns start, maxRows
 * and the user id into JSON, HttpService sends it under functionName, and updateList adds the
 * parsed rows to the FollowComplainList adapter. Scrolling to the bottom asks for the next page,
 * and pull-to-refresh resets start and clears the list. The screen closes on every resume while no
 * user is logged in.
 */
package com.cv.hatyaiwit.app.contactus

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
import com.cv.hatyaiwit.app.library.adapter.FollowComplainList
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

import kotlinx.android.synthetic.main.activity_follow_complain.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FollowContactusActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Name sent to HttpService with each page request.
     */
    private val functionName = "contactusList"
    private val gsobj = GsonObject()
    private val gson = Gson()
    /**
     * Last request body built by initSync; it is kept only for logging.
     */
    private var json = ""
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Page counter sent as gsobj.start; it goes up by one only after a full page of maxRows rows.
     */
    private var start: Int = 0
    /**
     * Rows of the most recently parsed page; updateList compares its size with maxRows.
     */
    private var alist: java.util.ArrayList<String>? = null
    /**
     * Page size sent with each request; a page shorter than this counts as the last one.
     */
    private var maxRows: Int = 10
    private lateinit var wa: FollowComplainList
    private lateinit var lm: LinearLayoutManager
    private val iService = ConnectionServices()
    private lateinit var user: User
    /**
     * True while a page request is pending. It also stays true after a short page, which stops any
     * further paging; a failed request clears it.
     */
    private var isLoadMore: Boolean = false
    private var pastVisiblesItems: Int = 0
    private lateinit var header: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_complain)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        setupNavigationUser()

        checkInternetAlert()
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        // A null tint list lets the menu icons keep their own colours.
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
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, _ -> dialog.dismiss() }
            builder.show()
        }
    }

    /**
     * Sets the user field that the other methods read, so it must run before initSync or logout.
     * When logged out, it shows the logged-out header and opens LoginActivity.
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
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        }
    }

    private fun setLogInNav() {
        Glide.with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    /**
     * A Facebook login also ends the Facebook SDK session. checkLogin then switches the header
     * back and opens LoginActivity.
     */
    fun logout() {
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * When offline, the retry button calls checkInternet, which comes back here until a connection
     * is found and then calls init.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val s = resources.getString(R.string.no_internet)
            show_status(true, s)
            retry.setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Swaps the list container for the status panel (true) or back (false); text is used only when
     * showing.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if (is_show) {
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text
        } else {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    /**
     * Creates a new layout manager and adapter, sets the animation durations in milliseconds,
     * registers the paging scroll listener and loads the page for the current start.
     */
    private fun init() {
        show_status(false)
        retry.setOnClickListener { checkInternet() }
        lm = LinearLayoutManager(this)
        wa = FollowComplainList(this)
        recyclerview.itemAnimator = FadeInAnimator()
        recyclerview.itemAnimator.addDuration = 200
        recyclerview.itemAnimator.removeDuration = 200
        recyclerview.itemAnimator.moveDuration = 200
        recyclerview.itemAnimator.changeDuration = 200
        recyclerview.layoutManager = this.lm
        recyclerview.adapter = wa
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) { //check for scroll down
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        // Fires once the last item is on screen. For example, 10 items with 5
                        // visible from position 5 gives 5 + 5 >= 10.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // A first load shorter than maxRows cannot have more pages, so no
                            // request is made.
                            if (totalItemCount >= maxRows) {
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }
        callGetSync()
    }

    /**
     * Any value other than "show" hides the progress bar.
     */
    private fun toggleProcessing(state: String) {
        if (state == "show") {
            if (progressBar != null) {
                progressBar.visibility = View.VISIBLE
            }
        } else {
            if (progressBar != null) {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun callGetSync() {
        // Set before the async call so the scroll listener cannot start a second request while
        // this one is pending.
        isLoadMore = true
        toggleProcessing("show")

        doAsync {
            val result = runLongTask()
            uiThread {
                // An empty response (a failed fetch) ends the loading, so paging may try again,
                // and shows the no-internet text.
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    Toast.makeText(this@FollowContactusActivity, R.string.no_internet, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Runs on the doAsync worker thread and blocks until HttpService returns the response text.
     */
    internal fun runLongTask(): String {
        json = initSync()
        Log.e("functionName", functionName)
        Log.e("json", json)
        val httpService = HttpService(functionName, json)
        return httpService.execute()
    }

    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        gsobj.uid = user.getUserId()
        return gson.toJson(gsobj)
    }

    /**
     * Runs on the UI thread. A full page moves start on and re-enables paging. A short page leaves
     * isLoadMore true, so no more pages are asked for.
     */
    internal fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        val jObj = JSArrayObject(result)
        alist = jObj.jsObject
        wa.addDataArray(alist!!)
        if (alist != null) {
            if (alist?.size == maxRows) {
                start++
                isLoadMore = false
            }
        }
        // The "no data" panel appears only when the first page came back and the adapter is still
        // empty.
        if (start == 0) {
            if (wa.itemCount == 0) {
                // check empty
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    /**
     * The fetch is asynchronous, so the refresh spinner stops as soon as the request is started,
     * not when the data arrives.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) { //Start = Left
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * CustomNavigation handles the chosen item. This class's simple name is never "MainActivity",
     * so the screen always finishes after a drawer selection.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        if (javaClass.simpleName != "MainActivity") {
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onResume() {
        super.onResume()
        recheckLogin()
    }

    /**
     * Runs on every resume, including the first one after onCreate, and closes the screen whenever
     * the stored login state is false.
     */
    private fun recheckLogin() {
        // logged ?
        user = User(this)
        if (!user.getLogInState()) {
            finish() // not login close
        }
    }

    /**
     * Passes the id of the clicked view to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
