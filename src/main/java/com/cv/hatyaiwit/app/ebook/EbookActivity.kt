/*
 * Shows a two-column, paged grid of ebooks fetched from a remote function, plus a navigation
 * drawer whose header reflects the stored login state. onCreate sets up the drawer and header
 * first, then checks connectivity, and only init, which runs once a connection is found, builds
 * the grid and starts loading. Each load goes through callGetSync, which runs runLongTask and
 * initSync off the UI thread and passes the response to updateList on the UI thread. The fields
 * start, maxRows and isLoadMore are shared by the scroll listener, callGetSync, updateList and
 * refreshItems to track paging. Tapping an item opens a bottom sheet that either opens its link
 * externally or shows its image full screen.
 */
package com.cv.hatyaiwit.app.ebook

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v4.widget.SwipeRefreshLayout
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
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.EbookAdapter
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
import com.cv.hatyaiwit.app.library.module.GridSpacingItemDecoration
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.cv.hatyaiwit.app.library.utils.User
import com.cv.hatyaiwit.app.main.FullscreenInternalActivity
import com.cv.hatyaiwit.app.main.LoginActivity
import com.facebook.login.LoginManager
import com.google.gson.Gson
import de.hdodenhof.circleimageview.CircleImageView
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import kotlinx.android.synthetic.main.activity_ebook.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class EbookActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Name of the remote function that HttpService is given on every request.
     */
    private val functionName = "ebookList"

    /**
     * Paging position sent to the server as gsobj.start. It starts at 0, goes up by one after each
     * page that returns exactly maxRows items, and refreshItems resets it to 0.
     */
    private var start = 0
    private lateinit var lm: LinearLayoutManager
    private lateinit var wa: EbookAdapter
    /**
     * Read by the scroll listener in init, and set and cleared as described in callGetSync.
     */
    private var isLoadMore: Boolean = false
    /**
     * Holds the most recent page parsed in updateList, and stays null until the first response
     * arrives.
     */
    private var alist: ArrayList<String>? = null
    private lateinit var bottomSheetDialog: BottomSheetDialog


    private lateinit var header: View
    private lateinit var user: User

    /**
     * One GsonObject is reused for every request; initSync overwrites its start and rows before
     * each call.
     */
    private var gsobj: GsonObject = GsonObject()
    private var gson: Gson = Gson()
    private var json = ""

    /**
     * Page size sent with each request. A page of exactly this size means more may follow, and
     * scroll loading begins only once at least this many items are loaded.
     */
    private var maxRows: Int = 10

    private var pastVisiblesItems: Int = 0                      // variable items load more
    private var visibleItemCount: Int = 0                       // variable items load more
    private var totalItemCount: Int = 0                         // variable items load more

    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ebook)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)
        // This must run before checkInternetAlert so the drawer header is ready even when there is
        // no connection.
        setupNavigationUser()

        checkInternetAlert()
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        // The header must be set here first, because the next three calls look up views inside it.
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

            builder.setNegativeButton("ยกเลิก") { dialog, _ ->
                dialog.dismiss()
            }

            val alert = builder.create()
            alert.show()

        }

    }

    /**
     * A new User is created on every call, so calling this again after logout rereads the cleared
     * state and switches the header back to the logged-out layout.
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
        Glide.with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))

        val userFullname = header.findViewById<TextView>(R.id.fullname)
        userFullname.text = user.getUserFullname()
    }

    /**
     * The Facebook SDK session is ended only for a login type of "fb". Stored user data is then
     * cleared and the header is refreshed.
     */
    fun logout() {
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * A new dialog is built on every item tap and stored in the field, so onItemClicked can call
     * show on it right after. The link is opened with ACTION_VIEW, and the image is passed as the
     * "images" extra with position 0.
     */
    private fun setupBottomSheet(link: String, img: String) {
        val bottomSheetView = this.layoutInflater.inflate(R.layout.bottom_sheet, null)
        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(bottomSheetView)

        BottomSheetBehavior.from(bottomSheetView.parent as View)

        val pdfMenu = bottomSheetView.findViewById<TextView>(R.id.menu_bottom_sheet_open_pdf)
        val imgMenu = bottomSheetView.findViewById<TextView>(R.id.menu_bottom_sheet_open_img)

        pdfMenu.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(link)
            startActivity(i)
            bottomSheetDialog.hide()
        }
        imgMenu.setOnClickListener {
            val intent = Intent(this, FullscreenInternalActivity::class.java)
            intent.putExtra("images", img)
            intent.putExtra("position", 0)
            startActivity(intent)
            bottomSheetDialog.hide()
        }



        bottomSheetDialog.setOnShowListener {

        }
        bottomSheetDialog.setOnDismissListener {

        }
    }

    /**
     * When offline, the status panel is shown and retry calls checkInternet. That method comes
     * back here while there is still no connection and calls init once one is available.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val status = resources.getString(R.string.no_internet)
            show_status(true, status)
            retry.setOnClickListener { checkInternet() }
        } else {
            // ทำงานต่อ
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
     * Switches between the grid and the status panel. The status text is only used when showing
     * the panel, so hiding it needs no text.
     */
    private fun show_status(is_show: Boolean, status: String = "") {

        if (is_show) {
            recyclerview.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = status
        } else {
            recyclerview.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }


    }

    private fun init() {

        show_status(false)

        // Replaces the offline retry handler, so later retries also go through checkInternet.
        retry.setOnClickListener { v: View ->
            checkInternet()
        }

        // GridLayoutManager extends LinearLayoutManager, which supplies
        // findFirstVisibleItemPosition to the scroll listener.
        lm = GridLayoutManager(this, 2)

        wa = EbookAdapter(this, object : EbookAdapter.OnItemClickListener {

            override fun onItemClicked(link: String, img: String) {
                setupBottomSheet(link, img)
                bottomSheetDialog.show()
            }
        })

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

                // Only downward scrolls are checked. For example, with 10 items loaded, 6 visible
                // and the first visible at position 4, 6 + 4 >= 10 and 10 >= maxRows, so the next
                // page is requested if isLoadMore is false.
                if (dy > 0) {
                    visibleItemCount = lm.childCount
                    totalItemCount = lm.itemCount
                    pastVisiblesItems = lm.findFirstVisibleItemPosition()

                    if (isLoadMore == false && (visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount >= maxRows) {
                        // load the next page
                        callGetSync()
                    }
                }

            }
        })

        swipeRefreshLayout.setOnRefreshListener { this.refreshItems() }

        // Load ebooks on screen
        callGetSync()
    }

    /**
     * Any value other than "show" hides the bar. The null check skips the update when the layout
     * has no progressBar.
     */
    private fun toggleProcessing(s: String) {
        if (s == "show") {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            if (progressBar != null) {
                progressBar.visibility = View.VISIBLE
            }
        } else {
            val progressBar = findViewById<ProgressBar>(R.id.progressBar)
            if (progressBar != null) {
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun callGetSync() {
        // Set before the request and cleared by updateList when a full page arrives, so a short
        // page leaves it true and scrolling sends no further requests. A failed request clears it.
        isLoadMore = true
        toggleProcessing("show")
        doAsync {
            // ทำการประมวลผลหนัก ๆ
            val result = runLongTask()
            uiThread {
                // ทำงานเมื่อเสร็จ
                if (result.isNotEmpty()) {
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
     * Builds the request JSON, stores it in json, and runs the HTTP call synchronously, returning
     * the response text. Callers must invoke it off the UI thread, as callGetSync does.
     */
    internal fun runLongTask(): String {
        this.json = initSync()

        val h = HttpService(functionName, json)
        return h.execute()
    }

    /**
     * Copies the current start and maxRows into the shared gsobj before turning it into the JSON
     * request body.
     */
    private fun initSync(): String {
        // init gson object and convert to json
        gsobj.start = start
        gsobj.rows = maxRows
        json = gson.toJson(gsobj)
        return json
    }

    /**
     * Parses the response with JSArrayObject and appends its items to the adapter. With maxRows
     * 10, a page of 10 items raises start to 1 and allows scroll loading again, while a page of 7
     * leaves start unchanged and isLoadMore true, so loading stops.
     */
    internal fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")

        val jsObj = JSArrayObject(result)
        //get data type array list
        alist = jsObj.jsObject

        wa.addDataArray(alist!!)
        if (alist != null && alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }

        // The no-data status appears only when no full page has arrived yet and the adapter is
        // still empty after the first response.
        if (start == 0) {
            if (wa.itemCount == 0) {
                val status = applicationContext.resources.getString(R.string.nodata)
                show_status(true, status)
            }
        }


    }

    /**
     * Resets paging and clears the adapter before asking for the first page again. The refresh
     * spinner is stopped right away, because callGetSync returns before its request finishes.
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
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * CustomNavigation acts on the selected item id. This class's simple name is never
     * "MainActivity", so the activity always finishes after a drawer selection.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        if (this.javaClass.simpleName != "MainActivity") {
            finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Converts density-independent pixels to pixels and rounds the result; for example, 5dp at a
     * density of 2.0 becomes 10px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Hands bottom-bar clicks to CustomNavigationBottom, using the id of the clicked view.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }
}
