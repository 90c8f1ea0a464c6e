/*
 * Shows a paged news list for one category inside a drawer activity. onCreate reads the category
 * id from the intent, sets the title, and calls init only once a connection is found; otherwise a
 * status panel with a retry button is shown. init wires the RecyclerView, scroll paging and swipe
 * refresh, then requests the first page and the category list. Each page request sends cid_choose,
 * start and maxRows as JSON through HttpService on a background thread and appends the reply on
 * the UI thread. The shared start, isLoadMore and lastRequest fields keep pages in order and stop
 * duplicate loads.
 */
package com.cv.hatyaiwit.app.news

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.NewsAdapter
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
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

import kotlinx.android.synthetic.main.activity_news.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class NewsActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private lateinit var user: User
    private lateinit var header: View

    /**
     * Function names passed to HttpService: the first fetches list pages, the second fetches the
     * categories shown in the spinner.
     */
    private val functionName: String = "newsList"
    private val functionNameCate: String = "categoryList/?cmd=news"

    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""

    /**
     * Page size sent as rows; a reply with exactly this many items means another page may follow.
     */
    private var maxRows = 10
    /**
     * Counts the full pages received so far and is sent as start; it returns to 0 on refresh or
     * category change, and a short page leaves it unchanged.
     */
    private var start = 0
    /**
     * Category id sent with each list request; it starts from the intent extra and then follows
     * the spinner, where "" is the all-categories entry.
     */
    private var cid_choose= ""
    private var cate_name = ""

    private var alist: ArrayList<String>? = null
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: NewsAdapter

    /**
     * True while a list request is pending, and also after a short last page has arrived; the
     * scroll listener loads nothing while it is set.
     */
    private var isLoadMore: Boolean = false
    // Numbers each list request; a reply is used only while its request is the last one sent.
    private var lastRequest = 0
    /**
     * Snapshot of the layout manager taken on each downward scroll to decide whether the end of
     * the list is reached.
     */
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0

    private val iService = ConnectionServices()

    private var alistCate = ArrayList<String>()

    /**
     * Parallel lists: catelist holds the spinner labels and cateid the matching ids at the same
     * positions, both starting with the all entry whose id is "".
     */
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()

        val extras = intent.extras
        // Needs a "cid" string extra; an intent without extras throws here. The id drives the
        // title and the first request.
        cid_choose = extras!!.getString("cid")

        Log.e("cid_choose", cid_choose)

        // Ids "2" to "5" each pick a fixed title; any other value, "" included, gets the general
        // news title.
        cate_name = if (cid_choose == "2") {
            "ข่าวประชาสัมพันธ์"
        } else if (cid_choose == "3") {
            "ข่าวผลสอบการแข่งขัน"
        } else if (cid_choose == "4") {
            "ข่าวจัดซื้อจัดจ้าง"
        } else if (cid_choose == "5") {
            "ข่าวรับสมัครงาน"
        } else {
            "ข่าวสารความเคลื่อนไหว"
        }

        supportActionBar!!.title = cate_name

        checkInternetAlert()
    }

    fun customClickBottom(v: View) {
        // Opens the bottom-bar destination named by the clicked view's id.
        CustomNavigationBottom(this, v.id)
    }

    /**
     * header must be set before the three helpers run, since each looks up its views in it; a null
     * tint list keeps the menu icons in their own colours.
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
            // Logout only happens after the user confirms; the negative button just closes the
            // dialog.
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
     * Reads the login state afresh on each call, so logout can reuse it to swap the header back;
     * only one of the two panels is visible at a time.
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

    private fun setLogInNav() {
        Log.e("userAvatar", user.getUserAvatar())

        // The avatar is fetched by Glide with all disk caching on, so repeat openings can reuse
        // the stored image.
        Glide.with(this)
            .load(user.getUserAvatar())
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).run {
            text = user.getUserFullname()
        }
    }

    /**
     * Facebook logins also end the Facebook SDK session; then the stored user data is cleared and
     * checkLogin redraws the header.
     */
    fun logout() {
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * Without a connection the list stays hidden behind the status text; retry rechecks and, if
     * still offline, returns here to show the message again.
     */
    private fun checkInternetAlert() {
        if (iService.isInternetConnected(this)) {
            init()
        } else {
            var str = resources.getString(R.string.no_internet);
            show_status(true, str)
            // let the retry button work even before init() has run
            retry.setOnClickListener {
                checkInternet()
            }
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
     * true hides the list and shows the status panel with str; false shows the list and hides the
     * panel, leaving the old text in place.
     */
    private fun show_status(is_show: Boolean, str: String = "") {
        if (is_show) {
            swipeRefreshLayout.visibility = View.GONE;
            show_status.visibility = View.VISIBLE;
            text_status.text = str;
        } else {
            swipeRefreshLayout.visibility = View.VISIBLE;
            show_status.visibility = View.GONE;
        }
    }

    /**
     * Can run again from the retry button after a failed load; each run creates a fresh layout
     * manager and adapter.
     */
    private fun init() {
        show_status(false)

        retry.setOnClickListener {
            checkInternet()
        }

        lm = LinearLayoutManager(this)
        wa = NewsAdapter(this)

        // set animation
        recyclerview.itemAnimator = FadeInAnimator()
        recyclerview.itemAnimator.addDuration = 200
        recyclerview.itemAnimator.removeDuration = 200
        recyclerview.itemAnimator.moveDuration = 200
        recyclerview.itemAnimator.changeDuration = 200

        // attach layout manager and adapter
        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        // set on scroll
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can load. Example: 10 items, 4 on screen, first visible at
                // 6 gives 4 + 6 >= 10, so the next page is requested; with fewer than maxRows
                // items in all, nothing more is asked.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            if (totalItemCount >= maxRows) {
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })

        // refresh data load more
        swipeRefreshLayout.setOnRefreshListener { refreshItems() }

        // The list request goes out before the category request; both set isLoadMore and show the
        // progress bar.
        callGetSync()

        callGetSyncCate()
    }

    /**
     * Returns the reply as a string from a synchronous call, so it is run inside doAsync.
     */
    internal fun runLongTaskCate(): String {
        val httpService = HttpService(functionNameCate,"")
        return httpService.execute()
    }

    /**
     * Rebuilds both lists from scratch on each call, with the all-categories entry first, then one
     * label and id per server object.
     */
    internal fun updateCate(result: String) {

        catelist = arrayListOf<String>()
        cateid = arrayListOf<String>()

        catelist.add("ทั้งหมด")
        cateid.add("")

        val lobj = JSArrayObject(result)
        alistCate = lobj.getJSObject()!!

        // With no categories the spinner block stays hidden and the list keeps the intent's
        // category.
        if (alistCate.size>0){
            spinner_block.visibility = View.VISIBLE
            for (a in alistCate) {
                val jsonParser = JsonParser()
                val jo = jsonParser.parse(a) as JsonObject
                catelist.add(jo["subject"].getAsString())
                cateid.add(jo["id"].getAsString())
            }

            val adapterCate = ArrayAdapter(
                this,
                android.R.layout.simple_dropdown_item_1line, catelist
            )

            spinner.adapter = adapterCate

            // Choosing an entry sets cid_choose from the parallel id list and restarts paging; the
            // spinner's own first report lands here too, and lastRequest drops the reply of the
            // request sent from init.
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    cid_choose = cateid[position]
                    resend()
                }
                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }

            // Moves the spinner to the intent's category so the label matches, e.g. cid "3"
            // selects the entry whose id is "3".
            if (cid_choose != ""){
                spinner.setSelection(cateid.indexOf(cid_choose))
            }

        }else{
            spinner_block.visibility = View.GONE
        }
    }

    /**
     * Starts the list over for a new category: page 0, empty adapter, status panel hidden.
     */
    private fun resend() {
        start = 0
        wa.clearDataArray()
        show_status(false)
        callGetSync()
    }

    private fun callGetSyncCate() {
        // This reply never hides the progress bar or clears isLoadMore; only list replies do that.
        isLoadMore = true
        toggleProcessing("show")

        doAsync {
            val result = runLongTaskCate()
            uiThread {
                if (result.isNotEmpty()) {
                    updateCate(result)
                }
            }
        }
    }


    /**
     * Any argument other than "show" hides the bar; the ?. call skips the change when the view is
     * null.
     */
    private fun toggleProcessing(s: String) {
        if (s == "show") {
            // show Processing
            progressBar?.visibility = View.VISIBLE
        } else {
            // hide Processing
            progressBar?.visibility = View.GONE
        }
    }

    private fun callGetSync() {
        // Set before the request so scroll events during it cannot start a second one.
        isLoadMore = true
        toggleProcessing("show")
        val request = ++lastRequest

        // runLongTask runs off the main thread. updateList runs back on the UI thread because it
        // touches the adapter and views. The late reply of a request sent before a refresh or a
        // category choice (the spinner's first one included) is dropped, so no page shows twice.
        doAsync {
            val result = runLongTask()
            uiThread {
                if (request == lastRequest) {
                    if (result.isNotEmpty()) {
                        updateList(result)
                    } else {
                        toggleProcessing("hide")
                        isLoadMore = false
                        // An empty reply on an empty list is shown as no connection; with items
                        // already listed they stay in place.
                        if (wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                    }
                }
            }
        }
    }

    internal fun runLongTask(): String {
        // The JSON body is built just before sending, so it carries the start and cid_choose
        // current at that moment.
        json = initSync()
        val httpService = HttpService(functionName, json)
        return httpService.execute()
    }

    /**
     * Fills the shared gsobj and serialises it; e.g. category "3" after one full page sends cid
     * "3", start 1, rows 10.
     */
    private fun initSync(): String {
        gsobj.cid = cid_choose
        gsobj.start = start
        gsobj.rows = maxRows

        return gson.toJson(gsobj)
    }

    /**
     * Appends the page after the existing items. Only a full page advances start and clears
     * isLoadMore; a shorter page leaves isLoadMore set, so scrolling asks for nothing more until a
     * refresh or category change sends a new request.
     */
    internal fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")

        val jsObj = JSArrayObject(result)
        alist = jsObj.getJSObject()

        wa.addDataArray(alist!!)

        if (alist != null) {
            if (alist!!.size == maxRows) {
                start++
                isLoadMore = false
            }
        }

        // data not found
        if (start == 0) {
            if (wa.getItemCount() == 0) {
                show_status(true, "ไม่พบข้อมูล");
            }
        }
    }

    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        // The swipe spinner stops at once; the progress bar follows the request instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        // Stop refresh animation
        swipeRefreshLayout?.isRefreshing = false
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        CustomNavigation(this, item.itemId)

        // The class is final and its simple name is NewsActivity, so this check always passes and
        // the activity finishes after each drawer choice.
        if (javaClass.simpleName != "MainActivity") {
            finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)

        return true
    }
}
