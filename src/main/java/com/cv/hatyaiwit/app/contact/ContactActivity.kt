/*
 * Shows a paged list fetched through HttpService, with a navigation drawer whose header follows
 * the stored login state and a search box that restarts the list with a keyword. Each request
 * turns the shared gsobj (start, rows and any keyword) into the json field and runs HttpService
 * off the main thread with doAsync, then hands the text to updateList on the UI thread, which
 * appends it to the adapter. init fetches the first page, and scrolling to the end fetches the
 * next through initLoadMore and loadmoreList. Swipe-to-refresh and search submit clear the adapter
 * and call init. The fields startPage and isLoadMore are shared by the scroll listener and these
 * callbacks and decide when another page may be requested.
 */
package com.cv.hatyaiwit.app.contact

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Menu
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
import com.cv.hatyaiwit.app.library.adapter.ContactCateAdapter
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.cv.hatyaiwit.app.library.utils.User
import com.cv.hatyaiwit.app.main.LoginActivity
import com.facebook.login.LoginManager
import com.google.gson.Gson
import com.miguelcatalan.materialsearchview.MaterialSearchView

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_contact.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ContactActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Navigation drawer header view. It is set in setupNavigationUser before any method that looks
     * up login, logout or avatar views in it.
     */
    private lateinit var header: View
    /**
     * True while a load-more request runs, or after an empty page has arrived. While it is true,
     * scrolling requests no further pages.
     */
    private var isLoadMore: Boolean = false
    private var pastVisiblesItems: Int = 0
    /**
     * Number of non-empty pages added since the last init. initLoadMore sends it as the start
     * value.
     */
    private var startPage: Int = 0
    private var totalItemCount: Int = 0
    private lateinit var user: User
    private var visibleItemCount: Int = 0
    /**
     * Function name passed to HttpService with every request.
     */
    internal var fn_name ="callCategory"
    /**
     * Page size sent as rows. A page of exactly this many items lets scrolling load more, and the
     * scroll check needs at least this many items before it fires.
     */
    private var maxRows = 20
    /**
     * Request parameters shared by every load. A keyword set by search stays here for later
     * refreshes and pages.
     */
    private var gsobj = GsonObject()
    /**
     * Serialized gsobj used by the next request. init and initLoadMore rebuild it before each
     * fetch.
     */
    internal var json = ""
    private var list: ArrayList<String>? = ArrayList()
    private var adapter: ContactCateAdapter = ContactCateAdapter(this)



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()
        user = User(this)

        val layoutManager = LinearLayoutManager(this)
        recyclerview.layoutManager = layoutManager;
        recyclerview.adapter = adapter;
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                if (dy > 0) {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    // Load the next page once the end of the list is reached and at least one full page is shown
                    if (!isLoadMore && (visibleItemCount + pastVisiblesItems >= totalItemCount && totalItemCount >= maxRows)) {
                        initLoadMore()

                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems()
            }
        })


        init()
        setupSearch()
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        // The header must be fetched first because the three calls below look up views inside it.
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val i = Intent(this@ContactActivity, LoginActivity::class.java)
            startActivity(i)
        }
    }


    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            // Logging out only happens after the positive button is pressed. The negative button
            // just dismisses the dialog.
            val builder = AlertDialog.Builder(this@ContactActivity)

            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }

            builder.setNegativeButton("ยกเลิก") { dialog, which ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    private fun checkLogin() {
        // Builds User again so the state read here is current after login or logout.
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
        // Loads the avatar into the header's round image, center-cropped, caching both source and
        // transformed images on disk.
        Glide.with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    fun logout() {
        // The Facebook session is closed only for the "fb" login type. Stored user data is cleared
        // for every type, and checkLogin then switches the header back to the logged-out layout.
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    private fun setupSearch() {
        search_view.setVoiceSearch(false)
        search_view.setCursorDrawable(R.drawable.custom_cursor)
        search_view.setEllipsize(true)
        search_view.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The list restarts from page zero with the new keyword kept in gsobj, so later
                // refreshes and load-more requests use it too.
                adapter.clearDataArray()
                startPage = 0
                gsobj.keyword = query

                init()
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        search_view.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
            }

            override fun onSearchViewClosed() {
            }
        })
    }

    /**
     * A voice result copies its first non-empty match into the search box without submitting it.
     * An empty match list or blank text is ignored. Other request codes go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == Activity.RESULT_OK) {
            val matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (matches != null && matches.size > 0) {
                val searchWrd = matches[0]
                if (!TextUtils.isEmpty(searchWrd)) {
                    search_view.setQuery(searchWrd, false)
                }
            }
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Switches between the list and the full-screen progressing view. Only one of them is visible
     * at a time.
     */
    internal fun showProgress(isShow: Boolean) {
        if (!isShow) {

            swipeRefreshLayout.setVisibility(View.VISIBLE)
            progressing.setVisibility(View.GONE)
        } else {
            swipeRefreshLayout.setVisibility(View.GONE)
            progressing.setVisibility(View.VISIBLE)

        }
    }

    /**
     * Footer-style indicator used by load-more. It leaves the list visible.
     */
    internal fun showProgress2(isShow: Boolean) {
        if (!isShow) {
            progressing2.setVisibility(View.GONE)
        } else {
            progressing2.setVisibility(View.VISIBLE)

        }
    }

    internal fun showNoResult(isShow: Boolean) {
        if (!isShow) {
            swipeRefreshLayout.setVisibility(View.VISIBLE)
            progressing.setVisibility(View.VISIBLE)
            layout_no_result.setVisibility(View.GONE)
        } else {
            swipeRefreshLayout.setVisibility(View.GONE)
            progressing.setVisibility(View.GONE)
            layout_no_result.setVisibility(View.VISIBLE)
        }
    }

    private fun init() {
        // Resets the page count and the request window to the first maxRows items. setupList reads
        // the json built here, so the order matters.
        startPage = 0
        gsobj.start = 0
        gsobj.rows = maxRows
        json = Gson().toJson(gsobj)
        setupList()
    }

    /**
     * showNoResult(false) hides the no-result layout first, then showProgress(true) hides the list
     * behind the progress view. Either an empty response or exactly "[]" shows the no-result
     * layout.
     */
    private fun setupList() {
        showNoResult(false)
        showProgress(true)
        doAsync {
            val result = HttpService(fn_name, json).execute()
            uiThread {
                showProgress(false)
                if (result.isNotEmpty() && result != "[]") {
                    updateList(result)
                } else {
                    showNoResult(true)
                }
            }
        }
    }

    /**
     * The refresh spinner is stopped as soon as the request has started. Progress is then shown by
     * the progressing view until setupList's callback runs.
     */
    private fun refreshItems() {
        gsobj.start = 0
        adapter.clearDataArray()
        init()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout.setRefreshing(false)
    }

    private fun initLoadMore() {
        if (!isLoadMore) {
            // Example: after the first page startPage is 1, so the request goes out with start 1
            // and rows 20. The keyword stays as last set.
            gsobj.start = startPage
            json = Gson().toJson(gsobj)

            isLoadMore = true
            loadmoreList()
        }
    }

    private fun loadmoreList() {
        // Uses the json just built by initLoadMore. The list stays on screen while the footer
        // indicator shows.
        showProgress2(true)
        doAsync {
            val result = HttpService(fn_name, json).execute()
            uiThread {
                showProgress2(false)
                // Unlike the first page, no data here leaves the list and the no-result layout
                // unchanged. "[]" keeps isLoadMore set (the end); a failed request clears it.
                if (result.isNotEmpty() && result != "[]") {

                    updateList(result)
                } else if (result.isEmpty()) {
                    isLoadMore = false
                }
            }
        }
    }

    /**
     * startPage counts non-empty pages received, so after the first load it is 1 and the next
     * load-more sends start 1. isLoadMore, set to true while a load-more runs, stops further scroll
     * loads. It goes back to false when a full page of maxRows items arrives.
     */
    internal fun updateList(result: String) {
        // Parses the response into a list of strings through JSArrayObject. If the parsed list is
        // empty, nothing is added and further scroll loads are blocked.
        val jsObj = JSArrayObject(result)
        list = jsObj.jsObject

        if (list!!.size > 0) {
            adapter.addDataArray(list!!)
            startPage++

            if (list!!.size == maxRows) {
                isLoadMore = false
            }
        } else {
            isLoadMore = true
        }
    }

    /**
     * Back closes the open search first, then the open drawer, and only then leaves the activity.
     */
    override fun onBackPressed() {
        if (search_view.isSearchOpen) {
            search_view.closeSearch()
        } else if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        val item = menu.findItem(R.id.action_search)
        // Binds the search view to the toolbar search item, so tapping that item opens it.
        search_view.setMenuItem(item)
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Hands the selected item id to CustomNavigation, then closes the drawer. Returning true
        // marks the item as selected.
        CustomNavigation(this, item.itemId)
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Passes the clicked view's id to CustomNavigationBottom. The public form with a single View
     * parameter is the one a layout onClick attribute calls.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

}
