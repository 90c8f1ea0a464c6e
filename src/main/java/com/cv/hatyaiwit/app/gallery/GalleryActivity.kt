/*
 * Shows a paged two-column grid of gallery items for one category, fetched from a server, inside
 * an activity whose navigation drawer header follows the login state. onCreate reads the "cid"
 * extra, sets the title and waits for a connection; init then builds the grid and starts two
 * background requests, one for a page of items and one for the category list that fills a spinner.
 * Paging state is shared through start, isLoadMore and lastRequest. callGetSync sends cid, start
 * and rows as JSON, and updateList appends the reply. Scroll-to-end, pull-to-refresh and a spinner
 * choice all go back through callGetSync, and replies to superseded requests are dropped.
 */
package com.cv.hatyaiwit.app.gallery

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

class GalleryActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Endpoint names handed to HttpService; the category one carries its own query string.
     */
    private val functionName = "galleryList"
    private val functionNameCate = "categoryList/?cmd=gallery"


    /**
     * Counts full pages received, not rows: after two full pages of 10 it is 2, and it goes back
     * to 0 on refresh or a category change.
     */
    private var start: Int = 0
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: GalleryAdapter
    /**
     * Raw JSON strings of the last page reply.
     */
    private var alist: ArrayList<String>? = null

    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json: String = ""

    /**
     * True while a list request is out, and left true after a short page, which ends scroll paging
     * until the next reset.
     */
    private var isLoadMore: Boolean = false
    // Numbers each list request; a reply is used only while its request is the last one sent.
    private var lastRequest: Int = 0
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0

    /**
     * Page size sent to the server; a reply with exactly this many items counts as full, a smaller
     * one as the last page.
     */
    private var maxRows: Int = 10

    private lateinit var header:View
    private val iService = ConnectionServices()

    private lateinit var user: User

    /**
     * catelist and cateid are parallel: spinner position i shows catelist[i] and selects
     * cateid[i], with position 0 being the all-items entry whose id is empty.
     */
    private var alistCate = ArrayList<String>()
    private var catelist = java.util.ArrayList<String>()
    private var cateid = java.util.ArrayList<String>()
    private var cid_choose = ""

    private var cate_name = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        setSupportActionBar(findViewById(R.id.toolbar))

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()

        // Starting this activity without extras throws here.
        val extras = intent.extras ?: throw NullPointerException()

        cid_choose = extras.getString("cid")

        // The title depends on cid: 2, 4 and 5 get their own names, and any other value, the empty
        // one included, gets the general title.
        if (cid_choose == "2") {
            cate_name = "กิจกรรมจากกลุ่มสาระ"
        } else if (cid_choose == "4") {
            cate_name = "กิจกรรมส่งเสริมการเป็นโรงเรียนมาตรฐานสากล"
        } else if (cid_choose == "5") {
            cate_name = "กิจกรรมชื่นชมคนดี"
        } else {
            cate_name = "กิจกรรม"
        }

        // Throws when the theme gives no action bar, although setSupportActionBar above should
        // supply one.
        supportActionBar?.setTitle(cate_name) ?: throw NullPointerException()

        // Nothing is requested until a connection is found.
        checkInternetAlert()

    }

    private fun setupNavigationUser(){
        nav_view.setNavigationItemSelectedListener(this)
        // Null tint keeps the menu icons in their own colours.
        nav_view.itemIconTintList = null
        header = nav_view.getHeaderView(0)

        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton(){
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val i = Intent(this@GalleryActivity, LoginActivity::class.java)
            startActivity(i)
        }
    }

    private fun setLogOut(){
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this@GalleryActivity)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext,"ออกจากระบบแล้ว",Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, _ -> dialog.dismiss() }
            builder.show()
        }
    }

    /**
     * Builds a fresh User each call, so calling it again after logout shows the logged-out header.
     */
    private fun checkLogin() {

        user = User(this)

        if(user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {

        Log.e("userAvatar",user.getUserAvatar())

        Glide.with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    /**
     * Facebook logins also end the Facebook SDK session before local user data is cleared.
     */
    fun logout() {
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * When offline, shows the no-internet panel and binds retry to checkInternet, which returns
     * here on another failure and so rebinds the same handler.
     */
    private fun checkInternetAlert() {

        if(iService.isInternetConnected(this)){
            init()
        }else{
            val status = resources.getString(R.string.no_internet)
            show_status(true, status)
            retry.setOnClickListener { checkInternet() }
        }
    }

    private fun checkInternet() {
        if(iService.isInternetConnected(this)){
            init()
        }else{
            checkInternetAlert()
        }
    }

    /**
     * Swaps between the status panel and the list; only one of them is visible at a time.
     */
    private fun show_status(is_show: Boolean, text: String = "") {
        if(is_show){
            swipeRefreshLayout.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = text

        }else{
            swipeRefreshLayout.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun init() {

        show_status(false)

        retry.setOnClickListener {
            checkInternet()
        }

        // A two-column grid; it fits the LinearLayoutManager field because GridLayoutManager
        // extends it.
        lm = GridLayoutManager(this, 2)
        wa = GalleryAdapter(this)

        recyclerview.addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false))
        recyclerview.itemAnimator = FadeInAnimator()
        recyclerview.itemAnimator.addDuration = 200
        recyclerview.itemAnimator.removeDuration = 200
        recyclerview.itemAnimator.moveDuration = 200
        recyclerview.itemAnimator.changeDuration = 200

        recyclerview.layoutManager = lm
        recyclerview.adapter = wa

        recyclerview.addOnScrollListener(object: RecyclerView.OnScrollListener(){

            // Only downward scrolls are checked. With 10 items, 4 on screen and the first visible
            // at 6, 4 + 6 >= 10 and 10 >= maxRows, so the next page loads. The size check keeps a
            // short first page from triggering a load.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if(dy > 0){

                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if(!isLoadMore && (visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount >= maxRows){
                        callGetSync()
                    }

                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener { refreshItems() }

        //při inicializaci spuštění

        callGetSync()
        callGetSyncCate()

    }

    /**
     * Called inside the background block; its returned string is the server reply.
     */
    internal fun runLongTaskCate(): String{
        var httpService = HttpService(functionNameCate,"")
        return httpService.execute()
    }

    /**
     * Rebuilds both lists from scratch with the all-items entry first, then adds the subject and
     * id of each JSON object in the reply. For a reply with two objects, catelist ends up with
     * three entries, and choosing position 2 selects the second object's id. A null parsed array
     * throws.
     */
    internal fun updateCate(result:String) {

        catelist = java.util.ArrayList()
        cateid = java.util.ArrayList()

        catelist.add("ทั้งหมด")
        cateid.add("")

        var lobj = JSArrayObject(result)
        alistCate = lobj.jsObject  ?: throw NullPointerException()

        if(alistCate.size > 0) {

            spinner_block.visibility = View.VISIBLE

            alistCate.forEach { item ->

                var jsonParser = JsonParser()

                var jo = jsonParser.parse(item) as JsonObject

                catelist.add(jo.get("subject").asString)
                cateid.add(jo.get("id").asString)
            }

            val adapterCate = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)
            spinner.adapter = adapterCate
            spinner.onItemSelectedListener = object :
                    AdapterView.OnItemSelectedListener {
                // Any selection, including the one the spinner reports once its adapter is set,
                // clears and reloads the list for the chosen id.
                override fun onItemSelected(
                        parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    cid_choose = cateid.get(position)
                    resend()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }

            // Moves the spinner to the category the activity was opened with. The selection it
            // fires also goes through resend.
            if (cid_choose != "") {
                spinner.setSelection(cateid.indexOf(cid_choose))
            }
        }else{
            spinner_block.visibility = View.GONE
        }
    }

    /**
     * Restarts paging for the new category; the request number rises, so a reply still pending for
     * the old category is ignored.
     */
    private fun resend(){
        start = 0
        wa.clearDataArray()
        show_status(false)
        callGetSync()
    }

    private fun callGetSyncCate() {

        // Blocks scroll paging while categories load. Only a list reply hides the progress bar or
        // clears this flag.
        isLoadMore = true
        toggleProcessing("show")

        doAsync {

            val result = runLongTaskCate()

            uiThread {
                // An empty result skips the update, leaving the progress bar and isLoadMore to the
                // list reply.
                if(result.isNotEmpty()){
                    updateCate(result)
                }
            }

        }
    }



    /**
     * Any state other than "show" hides the progress bar.
     */
    private fun toggleProcessing(state: String) {

        if(state == "show"){
            progressBar?.visibility = View.VISIBLE
        }else{
            progressBar?.visibility = View.GONE
        }
    }

    /**
     * Marks the list busy and numbers this request before the background work starts.
     */
    private fun callGetSync() {

        isLoadMore = true
        toggleProcessing("show")
        val request = ++lastRequest

        doAsync {

            val result = runLongTask()

            uiThread {
                // The late reply of a request sent before a refresh or a category choice (the
                // spinner's first one included) is dropped. An empty result ends the load too and
                // shows the no-internet status when nothing is listed.
                if(request == lastRequest){
                    if(result.isNotEmpty()){
                        updateList(result)
                    }else{
                        toggleProcessing("hide")
                        isLoadMore = false
                        if (wa.itemCount == 0) show_status(true, resources.getString(R.string.no_internet))
                    }
                }
            }

        }
    }

    internal fun runLongTask(): String{

        // The body is built when the background block runs, from the cid and start values current
        // at that moment.
        json = initSync()

        var httpService = HttpService(functionName,json)
        return httpService.execute()
    }

    /**
     * With cid "2", start 1 and rows 10, Gson serialises those three gsobj fields into the request
     * body.
     */
    private fun initSync(): String {

        gsobj.cid = cid_choose
        gsobj.start = start
        gsobj.rows = maxRows

        return gson.toJson(gsobj)
    }

    /**
     * Appends the page and throws if the reply does not parse into an array.
     */
    internal fun updateList(result:String) {

        Log.e("updateList","updateList")

        toggleProcessing("hide")

        var jsObj = JSArrayObject(result)
        alist = jsObj.jsObject

        wa.addDataArray(alist ?: throw NullPointerException())

        if(alist != null)
            // A page of 10 with maxRows 10 moves start from 0 to 1 and unblocks paging. A page of
            // 7 leaves start as it was and isLoadMore true, so scrolling asks for nothing more.
            if (alist?.size ?: 0 == maxRows) {
                start++
                isLoadMore = false
            }

        // start is still 0 only when no full page has arrived, so an empty adapter here means the
        // category has no items.
        if(start == 0){
            if (wa.getItemCount() == 0) {
                val status = applicationContext.resources.getString(R.string.nodata)
                show_status(true,status)
            }
        }
    }

    /**
     * Clears the swipe indicator at once rather than when the reply arrives; the progress bar
     * shows the pending load instead.
     */
    private fun refreshItems(){
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete(){
        swipeRefreshLayout?.isRefreshing =false
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this@GalleryActivity, item.itemId)

        // The simple name here is always "GalleryActivity", so the activity always finishes after
        // handing the item to CustomNavigation.
        if(this@GalleryActivity.javaClass.simpleName != "MainActivity") {
            finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts using the screen density: 5 dp on a 2.0 density screen gives 10 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Passes the clicked view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this@GalleryActivity, v.id)
    }

}
