/*
 * Shows the signed-in user's complaints as a paged list inside a screen with a navigation drawer.
 * onCreate sets up the drawer and its header from User's login state, then checks connectivity
 * before init builds the RecyclerView. Each fetch runs off the UI thread: initSync builds a JSON
 * request from start, maxRows and the user id, HttpService sends it under functionName, and
 * updateList parses the reply into the adapter. The fields isLoadMore and start are shared by the
 * scroll listener, the refresh handler and updateList, and they decide when the next page may be
 * requested. onResume reads the login state again and closes the screen when no user is logged in.
 */
package com.cv.hatyaiwit.app.complain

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

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class FollowComplainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Passed to HttpService as the name of the remote call for every page request.
     */
    private val functionName = "complainList"
    private lateinit var user: User

    private var navigationView: NavigationView? = null
    private lateinit var header: View
    /**
     * True while a request is in flight, and left true after a short page, so that scrolling
     * cannot start another request.
     */
    private var isLoadMore: Boolean = false
    private val iServ = ConnectionServices()
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()

    private var alist: ArrayList<String>? = null
    private var json = ""
    /**
     * Counts full pages received: it rises by one only when a reply holds exactly maxRows items,
     * and refreshItems resets it to 0.
     */
    private var start = 0
    /**
     * Sent as the page size and also used as the threshold that marks a page as full.
     */
    private var maxRows = 10
    private lateinit var wa: FollowComplainList
    private lateinit var lm: LinearLayoutManager
    private var visibleItemCount = 0
    private var totalItemCount = 0
    private var pastVisiblesItems = 0

    private val iService: ConnectionServices = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_follow_complain)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()

        checkInternetAlert()


    }

    private fun setupNavigationUser()
    {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null

        header = nav_view.getHeaderView(0)

        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton()
    {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        }
    }

    private fun setLogOut()
    {
        header.findViewById<TextView>(R.id.logout).setOnClickListener{
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")

            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, _ ->
                dialog.dismiss()
            }

            builder.show()
        }
    }

    /**
     * Builds User fresh, then switches the header between its logged-in and logged-out panels.
     */
    private fun checkLogin()
    {
        user = User(this)
        if( user.getLogInState() )
        {
            header.findViewById<LinearLayout>( R.id.not_login).visibility=View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility=View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>( R.id.not_login).visibility=View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility=View.GONE

            // Without a login, the header shows the logged-out panel and LoginActivity is opened
            // on top of this screen.
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        }
    }

    private fun setLogInNav()
    {
        Glide.with(this).load(user.getUserAvatar()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                .into( header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    fun logout()
    {
        // The Facebook session is ended only for the "fb" login type; every type then clears
        // stored data and falls through to checkLogin, which opens LoginActivity.
        if( user.getLogInType()=="fb"){ LoginManager.getInstance().logOut() }

        user.clearUserData()
        checkLogin()
    }

    /**
     * Without a connection, the list is swapped for the status panel and retry re-runs the check.
     * The list is set up only once a connection is found.
     */
    private fun checkInternetAlert()
    {
        if( !iService.isInternetConnected(this) ) {
            val message = resources.getString(R.string.no_internet)
            show_status(true, message)
            retry.setOnClickListener { checkInternet() }
        }
        else
        {
            init()
        }
    }

    private fun checkInternet()
    {
        if( !iService.isInternetConnected(this) ) {
            checkInternetAlert()
        }
        else
        {
            init()
        }
    }

    /**
     * Shows either the list or the status panel, never both. When the status panel is shown, its
     * text is set from status.
     */
    private fun show_status( is_show:Boolean, status:String = "" )
    {
        if( is_show) {
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = status
        }
        else
        {
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun init()
    {
        show_status(false)

        retry.setOnClickListener { checkInternet() }
        lm = LinearLayoutManager( this )
        wa = FollowComplainList(this)
        recyclerview.itemAnimator = FadeInAnimator()
        recyclerview.itemAnimator.addDuration = 200
        recyclerview.itemAnimator.removeDuration = 200
        recyclerview.itemAnimator.moveDuration = 200
        recyclerview.itemAnimator.changeDuration = 200
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa
        // Scrolling down to the last item triggers the next page.
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // The end of the list is reached when the first visible position plus the
                        // visible count covers the total. For example, with 10 items, first
                        // visible 6 and 4 visible, 6 + 4 >= 10 fires.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // A list shorter than one page never asks for more.
                            if( totalItemCount >= maxRows){ callGetSync() }
                        }
                    }
                }
            }
        })

        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }
        
        // The first page is loaded as soon as the list is set up.
        callGetSync()
    }

    private fun toggleProcessing(s:String)
    {
        if( s=="show")
        {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    private fun callGetSync() {
        // Set before the background work starts, so the scroll listener sees the fetch at once and
        // cannot queue a second one.
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val result = runLongTask()
            uiThread {
                // updateList runs only for a non-empty response, on the UI thread. A failed fetch
                // ends the loading, so paging may try again, and shows the no-internet text.
                if( result.isNotEmpty() ) { updateList(result) }
                else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    Toast.makeText(this@FollowComplainActivity, R.string.no_internet, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Runs on the background thread from doAsync. It stores the request body in json and returns
     * the raw reply text, which callGetSync treats as a failure when empty.
     */
    internal fun runLongTask(): String {
        json = initSync()
        Log.e("functionName", functionName)
        Log.e("json", json)
        val httpService = HttpService(functionName, json)
        return httpService.execute()
    }

    // Function to perform initialization.
    private fun initSync(): String {
        // general setting

        gsobj.start = start
        // The request carries the current page counter, the page size and the logged-in user's id.
        gsobj.rows = maxRows
        gsobj.uid = user.getUserId()
        // generate json from class to string
        return gson.toJson(gsobj)
    }

    // once data is loaded, update items on list view
    internal fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        val jsObj = JSArrayObject(result)
        alist = jsObj.jsObject

        // New items are appended to the adapter, so pages accumulate until refreshItems clears it.
        wa.addDataArray( alist!!)
        // Only a full page advances start and re-enables paging. For example, 10 rows move start
        // from 0 to 1, while 7 rows leave isLoadMore true and stop further scroll loads.
        if( alist?.size == maxRows ) {
            start++
            isLoadMore = false
        }

        // The empty message can only appear when the first reply was short, because a full first
        // page has already moved start to 1.
        if( start == 0 ) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            }
        }
    }

    /**
     * Resets to the first page and clears the adapter before fetching again, so old and new rows
     * never mix.
     */
    private fun refreshItems() {
        this.start = 0
        wa.clearDataArray()
        callGetSync()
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
        // Handle menu item selected
        CustomNavigation(this, item.itemId)

        // Here simpleName is FollowComplainActivity, so this screen always closes after the chosen
        // destination is opened.
        if( javaClass.simpleName!="MainActivity") { finish() }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The check runs on every resume, so returning without a login closes this screen.
     */
    override fun onResume() {
        super.onResume()
        recheckLogin()
    }

    private fun recheckLogin()
    {
        user = User(this)
        if( !user.getLogInState() )
        {
            finish()
        }
    }

    /**
     * Forwards the tapped bottom-bar view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

}
