/*
 * Fetches a count of service content from a remote function and builds one pager tab per counted
 * item. onCreate wires the toolbar, drawer and menu listener, then calls callGetSync. callGetSync
 * serializes a paging request (start, rows) to JSON on a background thread, sends it through
 * HttpService and passes the reply back on the UI thread. updateList reads "count", shows a
 * no-data status and hides the tabs when it is zero, and then sizes the SectionsPagerAdapter to
 * that count.
 */
package com.cv.hatyaiwit.app.service

import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.NewsAdapter
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class ServiceActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener  {
    private var wa: NewsAdapter? = null
    private var alist: ArrayList<String>?=null
    private var lm: LinearLayoutManager?=null
    /**
     * Function name passed to HttpService together with the JSON request body.
     */
    private val functionName = "contentServiceCount"
    private val iServ = ConnectionServices()
    private var pastVisiblesItems = 0
    private var visibleItemCount = 0
    private var totalItemCount = 0
    /**
     * Together with maxRows, copied into gsobj before each request, so the defaults ask for one
     * row starting at offset 0.
     */
    private var start=0
    private var gsobj = GsonObject()
    private var gson: Gson = Gson()
    private var json: String =""
    private var isLoadMore: Boolean = false
    private var maxRows=1
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service)
        setSupportActionBar(findViewById(R.id.toolbar))

        val toggle = ActionBarDrawerToggle(
            this,
            findViewById(R.id.drawer_layout),
            findViewById(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        // The fetch runs once per activity creation, so the tabs exist only after the response
        // arrives.
        callGetSync()
    }
    private fun init_tab(count: Int) {
        val manager = supportFragmentManager
        // A count of 0 yields an adapter with no pages, which fits the hidden tab strip set in
        // updateList.
        mSectionsPagerAdapter = SectionsPagerAdapter(manager,count)
        findViewById<ViewPager>(R.id.pageView).adapter = mSectionsPagerAdapter
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.pageView))

    }

    private fun callGetSync() {
        isLoadMore = true
        this.doAsync {
            val result = runLongTask()
            // An empty response is dropped, so the status panel and tabs keep whatever state the
            // layout gives them.
            this.uiThread { if (result.isNotEmpty()) updateList(result) }
        }
    }

    /**
     * Called from the doAsync worker, so HttpService.execute runs off the main thread; it also
     * overwrites the json field with the request just built.
     */
    internal fun runLongTask(): String {
        json = initSync()
        val httpService = HttpService(functionName,json)
        return httpService.execute()
    }

    private fun initSync(): String {
        // Gson serializes gsobj's fields, so these values become the start and rows carried in the
        // request body.
        gsobj.start=start
        gsobj.rows=maxRows
        return gson.toJson(gsobj)
    }

    internal fun updateList(result: String) {
        // JSONObject throws JSONException on malformed text, and get throws the same when "count"
        // is absent.
        val jo = JSONObject(result)

        //check nodata
        if (jo.get("count").toString() == "0") {
            val check = applicationContext.resources.getString(R.string.nodata)
            show_status(true, check)
            findViewById<TabLayout>(R.id.tabs).visibility = View.GONE
        } else {
            show_status(false)
            findViewById<TabLayout>(R.id.tabs).visibility = View.VISIBLE
        }
        // toInt throws NumberFormatException if count is not an integer string; for example, "3"
        // gives three tabs.
        init_tab(jo.get("count").toString().toInt())
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this,item.itemId)
        // This class is final and its simple name is ServiceActivity, so this check passes and the
        // activity finishes after CustomNavigation is constructed.
        if (this::class.java.simpleName != "MainActivity"){
            finish()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Hiding leaves the previous text in text_status; only showing replaces it.
     */
    private fun show_status(isshow: Boolean, Textdata: String =""){
        if(isshow){
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = Textdata
        } else {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    fun customClickBottom(v: View){
        // Forwards the clicked view's id to CustomNavigationBottom, which receives this activity
        // as well.
        CustomNavigationBottom(this,v.id)
    }

    inner class SectionsPagerAdapter(fm: FragmentManager, numtab: Int) : FragmentPagerAdapter(fm) {
        private var numOfTab: Int = numtab
        override fun getItem(position: Int): Fragment {
            val tab = ServiceDetail()
            // Tab positions are 0-based, but pages are 1-based, so position 0 loads page 1.
            tab.setPage(position+1)
            return tab
        }

        override fun getCount(): Int {
            return numOfTab
        }
        override fun getPageTitle(position: Int): CharSequence? {
            // Titles use the same 1-based numbering; position 2 gives "หน้า 3".
            return "หน้า "+(position+1).toString()
        }
    }
}
