/*
 * Shows a paged list of citizen-guide items, optionally filtered by category, on a screen with a
 * navigation drawer and a login header. onCreate sets up the drawer and header, then checks
 * connectivity. Once online, init builds the RecyclerView and fetches the categories; the category
 * spinner, or a direct call when there are no categories, starts the first page request. Each page
 * is fetched off the main thread through HttpService, using a JSON body from initSync, and
 * updateList appends it to the adapter. The scroll listener, pull-to-refresh, category changes and
 * the request methods all share start, maxRows, isLoadMore and cid_choose.
 */
package com.cv.hatyaiwit.app.citizenGuide

import android.content.Intent
import android.support.design.widget.NavigationView
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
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
import com.cv.hatyaiwit.app.library.adapter.CitizenGuideAdapter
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

import kotlinx.android.synthetic.main.activity_citizen_guide.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CitizenGuideActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private val iService: ConnectionServices? = ConnectionServices()
    private lateinit var lm: LinearLayoutManager

    /**
     * Endpoint for item pages; functionNameCate carries its own query string and is sent with an
     * empty body.
     */
    private val functionName: String = "citizenGuideList"
    private val functionNameCate: String = "categoryList/?cmd=citizen_guide"

    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Holds the last page request body, kept only so runLongTask can log it.
     */
    private var json: String = ""

    /**
     * True while a request is in flight or when no more pages are expected. It blocks further
     * scroll-triggered loads; a failed page request clears it.
     */
    private var isLoadMore: Boolean = false

    /**
     * Page size. It is also the threshold for a full page: only a page of exactly this many rows
     * allows another scroll-triggered load.
     */
    private var maxRows: Int = 15
    /**
     * Page index, not a row offset. updateList adds 1 per full page, and refreshItems and resend
     * reset it to 0.
     */
    private var start: Int = 0

    /**
     * Snapshot of the layout manager taken on each downward scroll. It is used only to detect that
     * the last item is visible.
     */
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0

    /**
     * Parallel lists: the spinner position i maps to catelist[i] for its label and cateid[i] for
     * its id. Index 0 is the all-categories entry with an empty id.
     */
    private var alist: ArrayList<String>? = null
    private var alistCate: ArrayList<String> = ArrayList()
    private var catelist: ArrayList<String> = ArrayList()
    private var cateid: ArrayList<String> = ArrayList()

    private lateinit var wa: CitizenGuideAdapter
    private lateinit var header: View
    private lateinit var user: User

    /**
     * Category id sent with each page request. An empty string selects every category, and it
     * starts from the optional "cid" intent extra.
     */
    private var cid_choose: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_citizen_guide)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        cid_choose = if(intent.hasExtra("cid")) intent.extras!!.getString("cid") else ""

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()
        checkInternetAlert()
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.setItemIconTintList(null)
        // The header must be assigned before setLoginButton, setLogOut and checkLogin, which all
        // look up views inside it.
        header = nav_view.getHeaderView(0)

        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        val loginBtn = header.findViewById<Button>(R.id.login)
        loginBtn.setOnClickListener {
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        }
    }

    private fun setLogOut() {
        val logout = header.findViewById<TextView>(R.id.logout)
        logout.setOnClickListener {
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

    private fun checkLogin() {
        user = User(this)
        // Toggles the two header sections. A new User is read each call, so logout can call this
        // again to redraw the header.
        if (user.getLogInState()) {
            val not_login = header.findViewById<LinearLayout>(R.id.not_login)
            not_login.visibility = View.GONE
            val loged_in = header.findViewById<LinearLayout>(R.id.loged_in)
            loged_in.visibility = View.VISIBLE
            setLogInNav()
        } else {
            val not_login = header.findViewById<LinearLayout>(R.id.not_login)
            not_login.visibility = View.VISIBLE
            val loged_in = header.findViewById<LinearLayout>(R.id.loged_in)
            loged_in.visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.getUserAvatar())
        Glide.with(this).load(user.getUserAvatar()).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        val fullname = header.findViewById<TextView>(R.id.fullname)
        fullname.text = user.getUserFullname()
    }

    fun logout() {
        // Facebook logins also need the SDK session closed; all login types then have their stored
        // data cleared and the header reset.
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert() {
        // When offline, shows the no-internet status and makes retry re-run this check; init runs
        // only once a connection is seen.
        if (iService != null && !iService.isInternetConnected(this)) {
            val message = resources.getString(R.string.no_internet)
            show_status(true, message)
            retry.setOnClickListener { checkInternet() }
        } else {
            init()
        }
    }
    private fun checkInternet() {
        if (iService != null && !iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    /**
     * Switches between the list and the status panel. The retry button appears only when the
     * message is exactly the no_internet string, so show_status(false) hides it.
     */
    private fun show_status(is_show: Boolean, message: String = "") {
        if (is_show) {
            recyclerview.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = message
        } else {
            recyclerview.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }

        if (message == resources.getString(R.string.no_internet)) {
            retry.visibility = View.VISIBLE
        } else {
            retry.visibility = View.GONE
        }
    }

    private fun init() {
        show_status(false)
        retry.setOnClickListener {
            checkInternet()
        }
        // A one-column GridLayoutManager lays out like a vertical list. It is a
        // LinearLayoutManager subclass, so lm can offer findFirstVisibleItemPosition to the scroll
        // listener.
        lm = GridLayoutManager(this, 1)
        wa = CitizenGuideAdapter(this)

        // Converts 5 dp using the display density; at density 2.0 this gives 10 px of spacing
        // between items.
        var spacingInPixels = dpToPx(5)
        recyclerview.addItemDecoration(GridSpacingItemDecoration(1, spacingInPixels, false))
        recyclerview.itemAnimator = FadeInAnimator()
        recyclerview.itemAnimator.addDuration = 200
        recyclerview.itemAnimator.removeDuration = 200
        recyclerview.itemAnimator.moveDuration = 200
        recyclerview.itemAnimator.changeDuration = 200

        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger a load; upward scrolls and layout passes with
                // dy 0 are ignored.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Example: with 15 items loaded, 6 children on screen and the first
                        // visible at position 9, 6 + 9 >= 15 triggers the next page.
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                            // Stops paging when the list holds fewer than one page, such as a
                            // first page that came back short.
                            if (totalItemCount >= maxRows) {
                                callGetSync()
                            }
                        }
                    }//end if
                }
            }
        })

        //Swipe Refresh
        swipeRefreshLayout.setOnRefreshListener {
            refreshItems()
        }

        // Categories load first; the item list follows from updateCate.
        callGetSyncCate()
    }

    private fun callGetSyncCate() {
        // Set before the request so scrolling cannot start a page load while categories are
        // pending.
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val result = runLongTaskCate()
            uiThread {
                // An empty response is treated as a connection failure and shows the no-internet
                // panel with retry.
                if (result.isNotEmpty()) {
                    updateCate(result)
                } else {
                    toggleProcessing("hide")
                    show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    internal fun runLongTaskCate(): String {
        val httpService = HttpService(functionNameCate, "")
        return httpService.execute()
    }

    internal fun updateCate(result: String) {
        catelist = arrayListOf()
        cateid = arrayListOf()
        // The all-categories entry is always added at index 0, so server categories start at index
        // 1 in both parallel lists.
        catelist.add("ทั้งหมด")
        cateid.add("")

        val lobj = JSArrayObject(result)
        // jsObject holds one JSON string per category; each must contain "subject" and "id" fields
        // or parsing fails.
        alistCate = lobj.jsObject!!
        if (alistCate.size > 0) {
            spinner_block.visibility = View.VISIBLE
            for (i in 0 until alistCate.size) {
                val item = alistCate[i]
                val jsonParser = JsonParser()
                val jo = jsonParser.parse(item) as JsonObject
                catelist.add(jo["subject"].asString)
                cateid.add(jo["id"].asString)
            }

            val adapterCate = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)
            spinner.adapter = adapterCate

            spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>) {
                }

                // Any selection, including position 0 with its empty id, stores the category and
                // restarts the list from page 0. With categories present, this callback is what
                // loads the list.
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    cid_choose = cateid[position]
                    resend()
                }
            }

            // Preselects the category passed in the intent; the resulting selection callback
            // reloads the list for it.
            if (cid_choose != "") {
                spinner.setSelection(cateid.indexOf(cid_choose))
            }
        } else {
            // With no categories the spinner is hidden and the first page is requested directly.
            spinner_block.visibility = View.GONE
            callGetSync()
        }
    }

    /**
     * Any action other than "show" hides the progress bar.
     */
    private fun toggleProcessing(action: String) {
        if (action == "show") {
            if (progressBar != null) {
                progressBar.visibility = View.VISIBLE
            }
        }
        else {
            if (progressBar != null) {
                progressBar.visibility = View.GONE
            }
        }
    }


    private fun callGetSync() {
        // Blocks further scroll loads until updateList decides whether more pages exist.
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            val result = runLongTask()
            uiThread {
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    // Re-enables scroll loading after a failed page so the user can trigger it
                    // again.
                    isLoadMore = false
                    Toast.makeText(this@CitizenGuideActivity, R.string.no_internet, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    internal fun runLongTask(): String {
        // Runs on the background thread; it reads the shared start and cid_choose at the moment
        // the request is built.
        json = initSync()
        Log.e("json", json)
        val httpService = HttpService(functionName, json)
        return httpService.execute()
    }

    private fun initSync(): String {
        // gsobj is reused, so every request carries the current category, page index and page
        // size. For example, the second page of category 3 sends cid 3, start 1 and rows 15.
        gsobj.cid = cid_choose
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    internal fun updateList(result: String) {
        Log.e("updateList", result)
        toggleProcessing("hide")
        val jsObj = JSArrayObject(result)

        alist = jsObj.jsObject
        // New rows are appended, so callers must clear the adapter first when starting from page
        // 0.
        wa.addDataArray(alist!!)

        if (alist != null) {
            // A full page of 15 advances start and re-enables loading. A shorter page leaves
            // isLoadMore true, which ends scroll paging for this list.
            if (alist!!.size == maxRows) {
                start += 1
                isLoadMore = false
            }
        }

        // start stays 0 only when the first page was not full, so an empty adapter here means the
        // query returned nothing and the empty-result message is shown.
        if (start == 0) {
            if (wa.itemCount == 0) {
                show_status(true, "ไม่พบข้อมูล")
            } else {
                show_status(false)
            }
        } else {
            show_status(false)
        }
    }


    /**
     * Resets paging and clears the adapter before requesting, so page 0 is not appended to old
     * rows. The refresh spinner is stopped right after the request starts, not when it completes.
     */
    private fun refreshItems() {
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // The simple name of this class is never "MainActivity", so this activity always finishes
        // after the drawer item is handled.
        if (this.javaClass.simpleName != "MainActivity") {
            finish()
        }
        drawer_layout.closeDrawer(Gravity.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }

    /**
     * Same reset as refreshItems, minus the swipe indicator; used when the category changes.
     */
    private fun resend() {
        start = 0
        wa.clearDataArray()
        callGetSync()
    }
    /**
     * Public with a single View parameter, matching the signature Android needs for an onClick
     * attribute in layout XML.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
