/*
 * Shows a food list in a two-column grid that pages in rows from an HTTP service, next to a
 * navigation drawer whose header follows the stored login state. onCreate wires up the drawer and
 * fills the header through setupNavigationUser, then checks connectivity. Only when a connection
 * is present does init build the list and ask for the first page. callGetSync builds a JSON body
 * from start and maxRows off the main thread and passes the reply to updateList on the UI thread.
 * The scroll listener, the refresh handler and updateList all share start and isLoadMore:
 * isLoadMore blocks overlapping requests, and start counts pages that came back full.
 */
package com.cv.hatyaiwit.app.food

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
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.FoodAdapter
import com.cv.hatyaiwit.app.library.module.CustomNavigation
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

import kotlinx.android.synthetic.main.activity_food.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FoodActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * True while a page request is in flight; the scroll listener asks for nothing more until
     * updateList or an empty reply clears it.
     */
    private var isLoadMore:Boolean = false
    /**
     * Page index rather than a row offset: it goes into the request unchanged and rises by one for
     * each full page received.
     */
    private var start: Int = 0
    /**
     * Page size; a reply with exactly this many rows is taken to mean that another page may
     * follow.
     */
    private var maxRows: Int = 10
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private val gsobj: GsonObject = GsonObject()
    private val functionName = "foodList"
    private val gson = Gson()
    private var json = ""
    private var alist: ArrayList<String>? = null

    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: FoodAdapter

    private lateinit var user :User
    private lateinit var header: View
    private val iService: ConnectionServices = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_food)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val toggle =
            ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        // The header is set up before the connectivity check, so the drawer and login controls
        // work even when the list cannot load.
        setupNavigationUser()
        checkInternetAlert()
    }


    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null

        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener ({
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        })
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener({
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            // Confirming runs logout, which clears the stored user and redraws the header through
            // checkLogin.
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        })
    }

    private fun checkLogin() {
        // A new User is built on each call, so the header reflects whatever login state is stored
        // at that moment; logout relies on this to switch back to the logged-out views.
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
        // The avatar is loaded from the stored value and cropped into the circular view, with
        // every cache stage kept on disk.
        Glide.with(this).load(user.getUserAvatar()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        var fullname: TextView = header.findViewById<TextView>(R.id.fullname)
        fullname.text = user.getUserFullname()
    }

    fun logout() {
        // Only logins of type "fb" also sign out through the Facebook SDK; the stored user data is
        // cleared for every login type.
        if(user.getLogInType() == "fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert(){
        //alert network
        if(iService!=null){
            if(!iService.isInternetConnected(this)){
                val message = resources.getString(R.string.no_internet)
                show_status(true, message)
                // Retry calls checkInternet, which comes back here while still offline, so each
                // tap shows the message again until a connection appears.
                retry.setOnClickListener { checkInternet() }
            }else{
                init()
            }

        }
    }

    private fun checkInternet(){
        //alert network
        if(iService!=null){
            if(!iService.isInternetConnected(this)){

                checkInternetAlert()
            }else{
                init()
            }
        }
    }

    /**
     * Swaps the list for the status panel and back; str only matters when is_show is true.
     */
    private fun show_status(is_show:Boolean, str:String = ""){
        if(is_show){
            recyclerview.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = str;
        }else{
            recyclerview.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun init(){
        show_status(false)
        retry.setOnClickListener({
            checkInternet()
        })
        // Two columns, matching the span count given to GridSpacingItemDecoration.
        lm = GridLayoutManager(this, 2)
        wa = FoodAdapter(this)
        // dpToPx(5) converts the 5dp gap to pixels for the current screen density.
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
                // Example: 6 children shown, first visible at 14, 20 items in all gives 6 + 14 >=
                // 20, so the next page is requested once 20 >= maxRows.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()
                    if (!isLoadMore) {
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // With fewer than maxRows items the first page was already short, so
                            // there is nothing further to fetch.
                            if (totalItemCount >= maxRows) {
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })

        //Refresh items
        swipeRefreshLayout.setOnRefreshListener {
            refreshItems()
        }
        callGetSync()
    }

    private fun toggleProcessing(state:String) {
        if(state == "show"){
            progressBar?.visibility = View.VISIBLE
        }else{
            progressBar?.visibility = View.GONE
        }
    }

    private fun callGetSync() {
        isLoadMore = true
        toggleProcessing("show")
        // The page number is captured on the main thread so that the reply can be compared with
        // start once the background work ends.
        val page = start

        doAsync {
            val result = runLongTask()

            uiThread {
                // A page asked for before a refresh reset start is dropped. An empty response ends
                // the load without rows, so scrolling can ask for the page again.
                if (result.length>0) {
                    if (page == start) updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                }

            }
        }
    }

    internal fun runLongTask(): String {
        // initSync reads start on the background thread, so the value sent is whatever start holds
        // when the task runs.
        json = initSync()
        val httpService = HttpService(functionName, json)
        return httpService.execute()
    }

    private fun initSync(): String {
        // The same GsonObject is reused for every request; only start and rows are overwritten
        // before serialising.
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    internal fun updateList(result:String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        val jsObj = JSArrayObject(result)
        alist = jsObj.jsObject
        // Rows are appended before the size check, so a short last page still shows.
        wa.addDataArray(alist!!)

        if (alist != null) {
            // A full page, e.g. 10 rows with maxRows 10, moves start from 0 to 1 and allows more
            // loading. A shorter page leaves isLoadMore true, which stops further scroll loads.
            if (alist!!.size == maxRows) {
                start++
                isLoadMore = false
            }
        }

        // start stays 0 only if the first page came back short; when the adapter is then also
        // empty, the no-data message replaces the list.
        if (start == 0) {
            if (wa.itemCount == 0) {
                val message = getApplicationContext().getResources().getString(R.string.nodata)
                show_status(true, message)
            }
        }

    }

    //Refresh items
    private fun refreshItems() {
        // Resetting start before the request sends page 0 again. Any reply still pending for a
        // later page is then dropped in callGetSync.
        start = 0
        wa.clearDataArray()
        callGetSync()
        // Clears the pull indicator at once, while the fetch runs on; the progress bar shown by
        // callGetSync marks the actual load.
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
        // Navigation is handed to CustomNavigation. This activity then finishes unless its runtime
        // class name is MainActivity.
        CustomNavigation(this, item.itemId)
        if(javaClass.simpleName !="MainActivity"){
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }


    /**
     * Example: 5dp on a screen with density 2.0 gives 10.0, which rounds to 10 pixels.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                r.displayMetrics
            )
        )
    }
}
