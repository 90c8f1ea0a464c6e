/*
 * Shows a paged two-column gallery for one category chosen by the "cid" extra, inside a navigation
 * drawer whose header follows the stored login state. onCreate sets up the drawer and title, then
 * checkInternetAlert either shows a retry panel or calls init, which builds the grid and starts
 * the first callGetSync. Each load serializes cid, start and maxRows into JSON, sends it through
 * HttpService on a background thread, and passes the reply to updateList on the UI thread. The
 * scroll listener, the loaders and updateList share start and isLoadMore: isLoadMore blocks
 * scroll-triggered loads while a request runs or after a short page, and start advances once per
 * full page. Refresh and category changes reset start to 0 and clear the adapter before reloading.
 */
package com.cv.hatyaiwit.app.fiveside

import android.content.DialogInterface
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
import android.util.Log
import android.util.TypedValue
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
import com.cv.hatyaiwit.app.library.adapter.GalleryAdapter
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
 * Silences warnings on null checks against values Kotlin already treats as non-null, such as
 * iService and swipeRefreshLayout below.
 */
@Suppress("SENSELESS_COMPARISON")
class FiveSideActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    //list functions
    private val functionName = "fiveSideList"
    /**
     * Endpoint path, query included, used only by the category request in runLongTaskCate.
     */
    private val functionNameCate = "categoryList/?cmd=gallery"
    private var gsobj = GsonObject() //constructor for gson object
    private var gson = Gson() //constructor of gson object
    /**
     * Holds the last request body built by runLongTask, so it is written on the background thread.
     */
    private var json = ""
    /**
     * Sent as rows; a parsed reply with exactly this many items is taken to mean another page may
     * follow.
     */
    private var maxRows = 10 // maxRows in every gets
    /**
     * Goes up by 1 only after a full page, so it counts pages rather than items; refresh and
     * category changes set it back to 0.
     */
    private var start = 0 // page index sent to the server

    private val iService = ConnectionServices()

    //gallery adapter
    private lateinit var wa: GalleryAdapter

    /**
     * Assigned in init; the scroll listener reads its counts, so it exists only once init has run.
     */
    private lateinit var lm: LinearLayoutManager
    private var pastVisiblesItems: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    /**
     * True while a request is in flight, and left true after a parsed page shorter than maxRows,
     * so scrolling stops asking for more.
     */
    private var isLoadMore = false

    //gallery items and categories
    private var alist: ArrayList<String>? = null
    private var alistCate: ArrayList<String> = ArrayList()
    /**
     * catelist holds spinner labels and cateid the matching ids at the same indexes; updateCate
     * rebuilds both together.
     */
    private var catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()
    /**
     * Sent as cid; starts from the intent extra and changes when a spinner entry is picked.
     */
    private var cid_choose = ""
    private var cate_name = ""

    private lateinit var user: User
    private lateinit var header: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()

        // Extras carrying a "cid" string are required; missing extras make the !! throw.
        cid_choose = intent.extras!!.getString("cid")
        // A known id picks a fixed title; any other id, an empty one included, gets the general
        // title.
        if (cid_choose == "3") {
            cate_name = "ด้านนักเรียน"
        } else if (cid_choose == "2") {
            cate_name = "พัฒนาบุคลากร"
        } else if (cid_choose == "4") {
            cate_name = "สิ่งแวดล้อม"
        } else if (cid_choose == "5") {
            cate_name = "บริหารจัดการ"
        } else if (cid_choose == "6") {
            cate_name = "ชุมชนและสังคม"
        } else {
            cate_name = "พันธกิจ 5 ด้านมุ่งสู่โรงเรียนมาตรฐานสากล"
        }

        supportActionBar!!.title = cate_name

        // Loading starts only through this check: init runs here when connected, otherwise later
        // from the retry button.
        checkInternetAlert()
    }

    //toolbar
    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        // The header is kept so the login, logout, avatar and name views in it can be looked up
        // later.
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val i = Intent(this@FiveSideActivity, LoginActivity::class.java)
                startActivity(i)
            } })
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Only the positive button calls logout and shows the toast; the negative one just
                // dismisses.
                val builder = AlertDialog.Builder(this@FiveSideActivity)
                builder.setMessage("ยืนยันการออกจากระบบ?")
                builder.setPositiveButton("ยืนยัน", object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        logout()
                        Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
                    } })
                builder.setNegativeButton("ยกเลิก", object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                    } })
                builder.show()
            } })
    }

    private fun checkLogin() {
        // A new User is built on each call, so the header reflects the state after a login or
        // logout.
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
        // Glide loads the avatar with all disk caching on, so later opens can reuse the stored
        // image.
        Glide.with(this)
            .load(user.getUserAvatar())
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))
        val fullname = header.findViewById<TextView>(R.id.fullname)
        fullname.text = user.getUserFullname()
    }

    fun logout() {
        // The Facebook session is closed only for "fb" logins; stored user data is cleared for
        // every type, then checkLogin redraws the header.
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }
    //toolbar

    //check internet connection alert
    private fun checkInternetAlert() {
        if (iService != null) {
            // Offline, the status panel replaces the list and retry re-runs the check through
            // checkInternet; online, init builds the list.
            if (!iService.isInternetConnected(this)) {
                val noInternet = resources.getString(R.string.no_internet)
                show_status(is_show = true, text = noInternet)
                retry.setOnClickListener { checkInternet() }
            } else {
                init()
            }
        }
    }

    //check internet connection
    private fun checkInternet() {
        if (iService != null) {
            // Still offline shows the alert again; otherwise init runs, which also reassigns the
            // retry listener.
            if (!iService.isInternetConnected(this)) {
                checkInternetAlert()
            } else {
                init()
            }
        }
    }

    /**
     * Shows exactly one of the list container and the status panel; text is set only when the
     * panel is shown.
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

    //calling from internet function
    private fun init() {
        show_status(is_show = false)
        retry.setOnClickListener(object: View.OnClickListener {override fun onClick(view: View){checkInternet()} } )

        // Two columns; findFirstVisibleItemPosition still gives the first visible adapter position
        // across the grid.
        lm = GridLayoutManager(this, 2)
        wa = GalleryAdapter(this)
        // Spacing is 5 dp converted to pixels by dpToPx.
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
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Loads when the last loaded item is on screen. Example: 10 items loaded,
                        // first visible position 6 and 4 visible children give 6 + 4 >= 10, so a
                        // load starts.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // At least one full page must be loaded, so a short first page never
                            // triggers paging.
                            if(totalItemCount>=maxRows){
                                callGetSync()
                            }
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener({ refreshItems() })

        callGetSync()
    }

    /**
     * Blocking request for the category list; callGetSyncCate runs it off the UI thread.
     */
    fun runLongTaskCate(): String {
        val httpService = HttpService(functionNameCate, "")
        return httpService.execute()
    }

    /**
     * Rebuilds both lists from scratch, starting with an entry whose id is empty, so picking it
     * sends an empty cid.
     */
    fun updateCate(result: String) {
        catelist = ArrayList<String>()
        cateid = ArrayList<String>()
        catelist.add("ทั้งหมด")
        cateid.add("")
        val lobj = JSArrayObject(result)
        // Throws if the parser yields null.
        alistCate = lobj.getJSObject()!!

        if(alistCate.size>0){
            spinner_block.visibility = View.VISIBLE
            for(a in alistCate){
                val jsonParser = JsonParser()
                // Each entry must be a JSON object with string "subject" and "id" fields, or the
                // cast or field read throws.
                val jo = jsonParser.parse(a) as JsonObject
                catelist.add(jo.get("subject").asString)
                cateid.add(jo.get("id").asString)
            }

            val adapterCate = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)
            spinner.adapter = adapterCate
            spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    // position indexes cateid directly because both lists were filled in the same
                    // order.
                    cid_choose = cateid[position]
                    resend()
                }
                override fun onNothingSelected(parent: AdapterView<*>) {}
            })
            if (cid_choose != "") {
                // Preselects the current category so the spinner matches the cid taken from the
                // intent.
                spinner.setSelection(cateid.indexOf(cid_choose))
            }
        }else{
            // Without categories the spinner is hidden and the list loads directly.
            spinner_block.visibility = View.GONE
            callGetSync()
        }
    }

    private fun resend(){
        // Restarts from page 0 with an empty adapter so items from the previous category don't mix
        // with the new ones.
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
                if (result.length > 0) {
                    updateCate(result)
                }
            }
        }
    }

    /**
     * Any value other than "show" hides the bar; ?. skips it when the view is missing.
     */
    private fun toggleProcessing(tyep: String) {
        if (tyep == "show") {
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
    }

    private fun callGetSync() {
        // Set before the background work starts so the scroll listener can't start a second
        // request for the same page.
        isLoadMore = true
        toggleProcessing("show")
        // The request runs in doAsync; the reply is handled in uiThread because it touches views
        // and the adapter.
        doAsync {
            val result = runLongTask()
            uiThread {
                // Only a non-empty reply is parsed; an empty one ends the load and shows the
                // no-internet status when nothing is listed.
                if (result.length > 0) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                    isLoadMore = false
                    if (wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                }
            }
        }
    }

    /**
     * Runs on the background thread and builds the body from the current cid, start and maxRows.
     */
    fun runLongTask(): String {
        json = initSync()

        var httpService = HttpService(functionName, json)
        return httpService.execute()
    }

    /**
     * Reuses one GsonObject and overwrites its fields on each call. Example: cid "3" on the second
     * page sends start 1 and rows 10.
     */
    private fun initSync(): String {
        gsobj.cid = cid_choose
        gsobj.start = start
        gsobj.rows = maxRows

        return gson.toJson(gsobj)
    }

    /**
     * Appends parsed items to the adapter instead of replacing them; refresh and resend clear the
     * adapter first.
     */
    fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")
        val jsObj = JSArrayObject(result)
        alist = jsObj.getJSObject()
        // Throws when the parser returns null.
        wa.addDataArray(alist!!)

        // A full page moves to the next index and reopens scroll loading. Example: maxRows 10 and
        // a 10-item reply take start from 0 to 1; a later 4-item reply leaves start at 1 and
        // isLoadMore true.
        if (alist != null && alist!!.size == maxRows) {
            start += 1
            isLoadMore = false
        }

        //check if no data
        if (start == 0) {
            if (wa.getItemCount() == 0) {
                val noData = applicationContext.resources.getString(R.string.nodata)
                show_status(is_show = true, text = noData)
            }
        }
    }

    /**
     * Same reset as resend, then the refresh spinner stops at once while the request continues
     * with the progress bar shown.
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
        // Back closes an open drawer first and leaves the activity only when it is already closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The class name here is FiveSideActivity, so this check always passes and the activity
        // finishes after CustomNavigation handles the item.
        CustomNavigation(this, item.itemId)
        if (javaClass.simpleName != "MainActivity") {
            this.finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Rounds to the nearest pixel. Example: 5 dp at density 2.0 gives 10 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Passes the clicked view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this,v.id)
    }
}
