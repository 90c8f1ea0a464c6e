/*
 * Shows a two-column grid of videos loaded page by page from a remote service, inside a drawer
 * layout whose header reflects the stored login state. onCreate wires the drawer and header, then
 * loads data only once a connectivity check passes, otherwise showing a retry panel. init
 * configures the list, a scroll listener and pull-to-refresh, then starts the first request. Each
 * request serializes the chosen category, page index and page size, runs the blocking HTTP call on
 * a background thread and appends the parsed items on the UI thread. The isLoadMore flag and the
 * start counter, shared by the scroll listener, refresh, category selection and updateList, keep
 * paging ordered.
 */
package com.cv.hatyaiwit.app.video

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.VideoAdapter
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
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.activity_gallery.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Also acts as the drawer menu listener, so drawer item clicks arrive in onNavigationItemSelected.
 */
class VideoActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var header: View
    private lateinit var wa: VideoAdapter
    private lateinit var lm: LinearLayoutManager
    private lateinit var user: User

    private val functionName = "videoList"
    private val functionNameCate = "categoryList/?cmd=gallery"
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    /**
     * Page index sent to the service, not an item offset: it grows by one for each full page
     * received.
     */
    private var start = 0
    /**
     * Page size sent with each request; the scroll listener also requires at least this many
     * loaded items before it asks for another page.
     */
    private var maxRows = 10
    private val iService = ConnectionServices()
    private var alistCate = ArrayList<String>()
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()
    /**
     * Category id sent with requests; the first spinner entry pairs with an empty id.
     */
    private var cid_choose = ""
    private var cate_name = ""
    private var alist: ArrayList<String>? = null

    /**
     * True while a request is in flight. It is cleared only when a full page arrives, so a short
     * page or an empty response stops scroll loading until refresh or a category change starts a
     * new request.
     */
    private var isLoadMore = false

    /**
     * Snapshot of layout manager counts taken on each downward scroll.
     */
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val toggle = ActionBarDrawerToggle(
                this,
                drawer_layout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()

        cate_name = "วิดีโอ"
        supportActionBar!!.setTitle(cate_name)

        // List setup and the first fetch wait until connectivity is confirmed.
        checkInternetAlert()
    }

    private fun setupNavigationUser() {
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        // A null tint keeps the drawer menu icons in their own colors.
        findViewById<NavigationView>(R.id.nav_view).itemIconTintList = null
        // header must be assigned before the three calls below, since each of them reads it.
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val i = Intent(this@VideoActivity, LoginActivity::class.java)
            startActivity(i)
        }
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this@VideoActivity)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, which -> dialog.dismiss() }
            builder.show()
        }
    }

    private fun checkLogin() {
        // User is rebuilt on every call, so after logout the cleared data is read again and the
        // header switches back to the logged-out block.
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
        // Loads the stored avatar and full name into the logged-in block of the header.
        Log.e("userAvatar", user.getUserAvatar())
        Glide.with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    fun logout() {
        // The Facebook session is closed only for accounts with login type "fb"; local user data
        // is cleared in all cases.
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert() {
        if (iService.isInternetConnected(this)) {
            init()
        } else {
            var message = resources.getString(R.string.no_internet)
            show_status(true, message)
            // If the connection is still down, checkInternet calls back into this method, which
            // binds the same retry listener again.
            retry.setOnClickListener { checkInternet() }
        }
    }

    private fun checkInternet() {
        if (iService.isInternetConnected(this)) {
            init()
        } else {
            checkInternetAlert()
        }
    }

    /**
     * Switches between the list container and the status panel; text is used only when showing the
     * panel.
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

    private fun init() {
        show_status(false)
        retry.setOnClickListener {
            checkInternet()
        }

        // lm is typed as LinearLayoutManager but holds a GridLayoutManager, which extends it, so
        // findFirstVisibleItemPosition still works for the grid.
        lm = GridLayoutManager(this, 2)
        wa = VideoAdapter(this)
        // Spacing is given as 5dp, converted to pixels for the current screen.
        recyclerview.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false))
        recyclerview.itemAnimator = FadeInAnimator()
        recyclerview.itemAnimator.addDuration = 200
        recyclerview.itemAnimator.removeDuration = 200
        recyclerview.itemAnimator.moveDuration = 200
        recyclerview.itemAnimator.changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Example: first visible position 6, 4 children and 10 items gives 6 + 4 >= 10,
                // and 10 >= maxRows, so the next page is requested. With only 7 items loaded the
                // last check fails and no request is made.
                if (dy > 0) {//check for scroll down
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            if (totalItemCount >= maxRows) callGetSync()
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener { refreshItems() }
        callGetSync()
    }

    fun runLongTaskCate(): String {
        // Blocking call; callGetSyncCate runs it off the UI thread.
        var httpService = HttpService(functionNameCate, "")
        return httpService.execute()
    }

    fun updateCate(result: String) {
        catelist = ArrayList()
        cateid = ArrayList()

        // An "all" entry with an empty id is added first, so spinner positions line up with
        // indexes in cateid.
        catelist.add("ทั้งหมด")
        cateid.add("")

        var lobj = JSArrayObject(result)
        alistCate = lobj.getJSObject()!!
        if (alistCate.size > 0) {
            findViewById<LinearLayout>(R.id.spinner_block).visibility = View.VISIBLE
            for (a in alistCate) {
                val jsonParser = JsonParser()
                // Each element is parsed as a JSON object and its subject and id fields are read;
                // a non-object element would fail the cast.
                val jsonTree = jsonParser.parse(a)
                val jsonObject = jsonTree as JsonObject

                catelist.add(jsonObject.get("subject").asString)
                cateid.add(jsonObject.get("id").asString)
            }

            val adapterCate: ArrayAdapter<String> = ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, catelist)
            findViewById<Spinner>(R.id.spinner).adapter = adapterCate
            findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Choosing a category stores its id and reloads the list from the first page.
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) { cid_choose = cateid.get(position); resend() }
                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            // Restores the earlier choice by looking up its id among the new entries.
            if ( cid_choose != "" ) findViewById<Spinner>(R.id.spinner).setSelection(cateid.indexOf(cid_choose))
        } else {
            findViewById<LinearLayout>(R.id.spinner_block).visibility = View.GONE
            // Without categories the spinner block is hidden and the list is fetched directly.
            callGetSync()
        }
    }

    private fun resend() {
        // Paging restarts and old items are cleared so the new category's results replace them
        // instead of being appended.
        start = 0
        wa.clearDataArray()
        callGetSync()
    }

    private fun callGetSyncCate() {
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val result = runLongTaskCate()
            uiThread {
                if (result.isNotEmpty()) updateCate(result)
            }
        }
    }

    /**
     * Any argument other than "show" hides the progress bar.
     */
    private fun toggleProcessing(s: String) {
        if (s == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    private fun callGetSync() {
        // Set before the async call so the scroll listener cannot start a second request while
        // this one runs.
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val result = runLongTask()
            uiThread {
                // An empty response skips updateList, leaving isLoadMore true.
                if (result.isNotEmpty()) updateList(result)
            }
        }
    }

    fun runLongTask(): String {
        // Keeps the request JSON in json before sending it.
        json = initSync()
        var httpService = HttpService(functionName, json)
        return httpService.execute()
    }

    private fun initSync(): String {
        // Reuses one request object, copying in the current category, page index and page size
        // before Gson serializes it.
        gsobj.cid = cid_choose
        gsobj.start = start
        gsobj.rows = maxRows

        return gson.toJson(gsobj)
    }

    fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        var jsObj = JSArrayObject(result)
        alist = jsObj.getJSObject()
        wa.addDataArray(alist!!)

        // Only a full page moves paging on: 10 items with maxRows 10 move start from 0 to 1 and
        // allow another scroll load.
        if (alist != null && alist!!.size == maxRows) {
            start += 1
            isLoadMore = false
        }

        // The no-data panel appears only when the first page leaves the adapter empty.
        if (start == 0) {
            if (wa.itemCount == 0) {
                var message = applicationContext.resources.getString(R.string.nodata)
                show_status(true, message)
            }
        }
    }

    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        // The refresh spinner stops right away, because callGetSync returns before the response
        // arrives.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only otherwise leaves the screen.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    //Navigation Custom
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        //Custom Main Page
        CustomNavigation(this, item.itemId)
        // This class's simple name is VideoActivity, so the check always passes and the screen
        // finishes after the item is handled.
        if (this::class.java.simpleName != "MainActivity") finish()

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Converts using screen density, rounding to the nearest pixel: 5dp at density 2.0 gives
        // 10px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    //Bottom Nav
    fun customClickBottom(v: View) {
        // Passes the clicked view's id to CustomNavigationBottom.
        CustomNavigationBottom(this, v.id)
    }
}
