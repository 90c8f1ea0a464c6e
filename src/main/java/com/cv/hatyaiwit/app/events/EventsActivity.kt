/*
 * Shows a paged list of events fetched from a remote service, inside a navigation drawer whose
 * header reflects the user's login state. onCreate sets up the drawer and header, then checks the
 * connection and either shows a retry panel or calls init. init wires the RecyclerView and starts
 * the first load through callGetSync. callGetSync runs runLongTask in the background, which posts
 * the JSON from initSync, and hands the response to updateList on the UI thread. The fields start
 * and isLoadMore are shared by the scroll listener, refreshItems and updateList to decide when the
 * next page is requested.
 */
package com.cv.hatyaiwit.app.events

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
import com.cv.hatyaiwit.app.library.adapter.EventsAdapter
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

import kotlinx.android.synthetic.main.activity_events.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class EventsActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: EventsAdapter
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var isLoadMore: Boolean = false
    /**
     * Page counter sent as start; it goes up by one per full page, not by the number of items.
     */
    private var start = 0
    private val fn_name = "ActivityList"
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    /**
     * Page size sent as rows; a response of exactly this many items is treated as a full page that
     * may have more after it.
     */
    private var maxRows = 10
    private var alist: ArrayList<String>? = null
    private val iService = ConnectionServices()
    private lateinit var user: User
    /**
     * Optional id read from the launching intent in onCreate and passed to the adapter; stays
     * empty when the extra is absent.
     */
    private var tmp_id:String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_events)

        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()

        if (intent.extras != null) {
            val bundle = intent.extras
            // Read before checkInternetAlert because init, reached from there, builds the adapter
            // with this value.
            tmp_id = bundle!!.getString("tmp_id", "")
        }

        checkInternetAlert()

    }

    private lateinit var header: View


    private fun setupNavigationUser() {

        nav_view.setNavigationItemSelectedListener(this)

        // A null tint list keeps the menu icons in their own colors instead of the drawer's tint.
        nav_view.setItemIconTintList(null)

        // The header is cached because the login, logout and state methods all look up views
        // inside it.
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

                Toast.makeText(applicationContext,
                        "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()

            }

            builder.setNegativeButton("ยกเลิก") { dialog, _ ->
                dialog.dismiss()
            }

            builder.show()
        }

    }

    private fun checkLogin() {

        // A new User is built on each check, so the header reflects whatever was stored since the
        // last call, such as after logout clears it.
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

    private fun setLogInNav() {

        Log.e("userAvatar", user.getUserAvatar())

        //set user avatar
        val imageView = header.findViewById<CircleImageView>(R.id.avatar)
        Glide.with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView)


        //set user name
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()

    }

    fun logout() {
        // Facebook logins also need the SDK session ended; other types only need the local data
        // cleared.
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }

        user.clearUserData()
        // Rerunning checkLogin swaps the header back to the logged-out layout.
        checkLogin()
    }




    /**
     * Check Internet Connection
     */
    private fun checkInternetAlert() {

        if(!iService.isInternetConnected(this)) {

            val message = resources.getString(R.string.no_internet)
            show_status(true, message)
            // Retry goes through checkInternet, which either repeats this alert or proceeds to
            // init once connected.
            retry.setOnClickListener { checkInternet() }

        }else {
            init()
        }
    }

    private fun checkInternet() {

        if(!iService.isInternetConnected(this)) {

            checkInternetAlert()

        }else {
            init()
        }
    }

    /**
     * Toggles between the list area and the status panel; the message is shown only when isShow is
     * true.
     */
    private fun show_status(isShow: Boolean, message: String = "") {
        if(isShow) {

            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = message

        }else {

            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE

        }
    }

    private fun init() {
        show_status(false)
        retry.setOnClickListener {
            checkInternet()
        }


        lm = LinearLayoutManager(this)
        // The adapter is created here, so it exists only after a successful connection check.
        wa = EventsAdapter(this, tmp_id)

        recyclerview.itemAnimator = FadeInAnimator()
        recyclerview.itemAnimator.addDuration = 200
        recyclerview.itemAnimator.removeDuration = 200
        recyclerview.itemAnimator.moveDuration = 200
        recyclerview.itemAnimator.changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa



        // Load the next page when scrolled to the end
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {


                // Only downward scrolls can trigger paging, so upward scrolling never requests
                // data.
                if (dy > 0) //check for scroll down
                {

                    visibleItemCount = lm.childCount;
                    totalItemCount = lm.itemCount;
                    pastVisiblesItems = lm.findFirstVisibleItemPosition();

                    if (!isLoadMore) {

                        // Example: 5 children visible, first visible at 7, 12 items total gives 12
                        // >= 12, and 12 >= 10, so the next page loads. A list shorter than maxRows
                        // never pages.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount >= maxRows) {


                            callGetSync()


                        }
                    }
                }
            }
        })


        // Swipe to refresh
        swipeRefreshLayout.setOnRefreshListener {
            refreshItems()
        }


        // Finally Call LOAD FIRST DATA
        callGetSync()

    }



    private fun toggleProcessing(status:String) {

        if (status == "show") {

            // Show progress
            progressBar?.visibility = View.VISIBLE

        } else {

            // Hide progress
            progressBar?.visibility = View.GONE

        }
    }



    /**
     * Marks a request in flight so the scroll listener cannot start a second one. A full page in
     * updateList or an empty response clears the flag; a short page leaves it set, which ends
     * scroll paging until refreshItems.
     */
    private fun callGetSync() {
        isLoadMore = true

        toggleProcessing("show")
        // Captures the page this request is for, so the response can be matched against start
        // after a refresh has reset it.
        val page = start

        doAsync {
            // Runs in background
            val result = runLongTask()

            uiThread {

                // Only a non-empty response for the current page reaches updateList; a page asked
                // for before a refresh reset start is dropped.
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
     * Runs on the background thread from callGetSync; the response string is returned unparsed.
     */
    fun runLongTask(): String {

        json = initSync()
        Log.e("events_search", json)
        val hs = HttpService(fn_name, json)
        return hs.execute()
    }



    private fun initSync():String {

        val intent = this.intent
        // getStringExtra returns null when an extra is missing, so a launch without search extras
        // sends null dates and keyword.
        gsobj.start_date = intent.getStringExtra("search_by_start_date")
        gsobj.end_date = intent.getStringExtra("search_by_end_date")
        gsobj.keyword = intent.getStringExtra("search_by_word")
        // Reads start when the request is built, so it must not change between callGetSync and
        // this call except through refreshItems.
        gsobj.start = start
        gsobj.rows = this.maxRows
        return gson.toJson(gsobj)
    }



    fun updateList(result:String) {


        // Tapping the calendar control opens EventsSearchActivity; the listener is set again on
        // every page received.
        calendar_search.setOnClickListener {
            val intent = Intent(this, EventsActivity::class.java)

            intent.putExtra("search_by_start_date", gsobj.start_date.toString())
            intent.putExtra("search_by_end_date", gsobj.end_date.toString())
            intent.putExtra("search_by_word", gsobj.keyword.toString())
            startActivity(Intent(this, EventsSearchActivity::class.java))
        }


        // AfterUpdate
        toggleProcessing("hide")

        val jsObj = JSArrayObject(result)
        alist = jsObj.jsObject

        // Rows are appended, so earlier pages stay in the list until refreshItems clears it.
        wa.addDataArray(alist!!)


        if (alist != null) {

            // Example: 10 rows moves start from 0 to 1 and allows more scrolling. 7 rows leaves
            // start unchanged and isLoadMore true, so no more pages load.
            if (alist!!.size == maxRows) {

                start++
                isLoadMore = false
            }

        }


        //Check Empty
        if (start == 0) {
            // Reached with start still 0 only when the first page was short, so a first page of 0
            // rows shows the no-data message.
            if (wa.itemCount == 0) {

                show_status(true, "ไม่พบข้อมูล")

            }
        }

    }


    private fun refreshItems(){

        // Reset first item
        start = 0
        // Clearing before the new request keeps old rows from mixing with page 0; an older
        // in-flight response is dropped by the page check in callGetSync.
        wa.clearDataArray()

        // Load items
        callGetSync()

        // Load complete
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        // Stop refresh animation
        swipeRefreshLayout?.isRefreshing = false
    }


    override fun onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();

        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)

        val className = javaClass.simpleName
        // javaClass.simpleName here is EventsActivity, so finish always runs after navigating.
        if (className == "MainActivity") {} else {
            finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        // Converts using the display density; for example, 16 dp at density 2.0 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics))
    }


    fun customClickBottom(v:View){
        // Passes the clicked view's id to CustomNavigationBottom, which handles the bottom bar
        // target.
        CustomNavigationBottom(this, v.id)
    }

}
