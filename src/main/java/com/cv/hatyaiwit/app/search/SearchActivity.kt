/*
 * Runs a keyword search against a remote list service and shows the results as a paged, endlessly
 * scrolling news list. A query comes from the launch intent's "keyword" extra or from the toolbar
 * search view. Each query serializes gsobj to JSON and sends it through HttpService on a
 * background thread. The reply returns to the UI thread, where updateList appends rows and moves
 * the page counter. Scrolling to the bottom asks for the next page, and pull-to-refresh starts
 * again from page 0; lastRequest, startPage and isLoadMore carry this state between the calls.
 */
package com.cv.hatyaiwit.app.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.View

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.NewsAdapter
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.google.gson.Gson
import com.miguelcatalan.materialsearchview.MaterialSearchView
import com.pixplicity.easyprefs.library.Prefs

import kotlinx.android.synthetic.main.activity_search.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class SearchActivity : AppCompatActivity() {

    /**
     * Request body holding keyword, start and rows; it is reused across pages, so only the fields
     * a step sets change between requests.
     */
    private var gsobj: GsonObject = GsonObject()
    /**
     * Last serialized request; initLoadMore writes it just before loadmoreList reads it, so the
     * two must run in that order.
     */
    var json: String = ""
    /**
     * Page size sent as rows; it is also the least number of items before scrolling may load
     * another page.
     */
    private var maxRows: Int = 15
    private var list: ArrayList<String>? = ArrayList()
    private var adapter: NewsAdapter = NewsAdapter(this)
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var startPage: Int = 0
    /**
     * While true, scrolling loads nothing; it is set during a page load and once a short or empty
     * page shows the end was reached.
     */
    private var isLoadMore: Boolean = false
    var fn_name: String = "searchList"
    private var keyword: String = ""
    // Numbers each request; a reply is used only while its request is the last one sent, so the
    // late reply of an earlier search or page is dropped after a new query or a refresh.
    private var lastRequest: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setSupportActionBar(toolbar)

        Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        val layoutManager = LinearLayoutManager(this)
        recyclerview.layoutManager = layoutManager
        recyclerview.adapter = adapter

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // With 15 items, 5 on screen and the first visible at index 10, 5 + 10 =
                        // 15 >= 15, so the bottom is reached.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // A first page shorter than maxRows already holds every result, so no
                            // further page is asked for.
                            if (totalItemCount >= maxRows) {
                                initLoadMore()
                            }
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener(object :SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshItems();
            }
        });

        setupSearch()
        progressing.visibility = View.GONE
        progressing2.visibility = View.GONE

        checkKeyword();
    }

    /**
     * An empty extra leaves the list blank until the user submits a query; a non-empty one starts
     * the search at once.
     */
    private fun checkKeyword(){
        keyword = intent.extras!!.getString("keyword", "")
        if(keyword != ""){
            adapter.clearDataArray();
            startPage = 0;
            gsobj.keyword = keyword
            setupList()
        }
    }

    private fun setupSearch() {

        search_view.setVoiceSearch(false)
        search_view.setCursorDrawable(R.drawable.custom_cursor)
        search_view.setEllipsize(true)
        search_view.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                adapter.clearDataArray();
                startPage = 0;
                // Cleared so a new query can page again even if the previous one reached its end.
                isLoadMore = false;
                gsobj.keyword = query
                setupList()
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


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        // The first recognized phrase only fills the search field; passing false does not submit
        // it.
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == RESULT_OK) {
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

    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    private fun initLoadMore() {
        // Only start changes here; keyword and rows keep the values from the last setupList call.
        gsobj.start = startPage
        json = Gson().toJson(gsobj)
        loadmoreList()
    }

    fun showProgress(isShow: Boolean) {

        if (!isShow) {
            swipeRefreshLayout.visibility = View.VISIBLE
            progressing.visibility = View.GONE
        } else {
            swipeRefreshLayout.visibility = View.GONE
            progressing.visibility = View.VISIBLE
        }
    }

    fun showProgress2(isShow: Boolean) {
        if (!isShow) {
            progressing2.visibility = View.GONE
        } else {
            progressing2.visibility = View.VISIBLE
        }
    }

    /**
     * Starts a fresh search from startPage, hiding the list behind the full-screen progress view
     * until the reply arrives.
     */
    private fun setupList() {
        showProgress(true);

        gsobj.start = startPage
        gsobj.rows = maxRows
        json = Gson().toJson(gsobj)
        val request = ++lastRequest

        doAsync {
            val httpService = HttpService(fn_name, json)
            val result = httpService.execute()

            uiThread {
                showProgress(false);

                // An empty or "[]" reply, or the reply to an outdated request, leaves the cleared
                // list as it is; the progress view is hidden in every case.
                if (result.length > 0 && result != "[]" && request == lastRequest) {

                    Log.e("result", result)
                    updateList(result)
                }
            }
        }
    }

    private fun loadmoreList() {
        // Set while the page loads, so further scroll events send no second request for it.
        isLoadMore = true
        showProgress2(true);
        val request = ++lastRequest
        doAsync {
            val httpService = HttpService(fn_name, json)
            val result = httpService.execute()

            uiThread {
                showProgress2(false);

                if (request == lastRequest) {
                    if (result.length > 0 && result != "[]") {
                        updateList(result)
                    } else {
                        // A failed page may be asked for again by the next scroll.
                        isLoadMore = false
                    }
                }
            }
        }
    }

    private fun refreshItems() {
        isLoadMore = false
        startPage = 0// start page count is 0
        adapter.clearDataArray();
        setupList()
        // The refresh spinner stops at once; progress for the new request is shown by the progress
        // view from setupList instead.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Expects a JSON object with "rs", the rows for this page, and "total", the count of all
     * matches; a reply without them makes the parse throw.
     */
    fun updateList(result: String) {
        var jo: JSONObject = JSONObject(result)
        val jsArrayObj = JSArrayObject(jo.get("rs").toString())

        // The title is made from fixed escaped text, the current keyword and the total count.
        title = "\u0e04\u0e49\u0e19\u0e2b\u0e32 \"" + gsobj.keyword + "\" \u0e1e\u0e1a " +  jo.get("total").toString() + " \u0e23\u0e32\u0e22\u0e01\u0e32\u0e23"
        if(jo.get("total").toString() == "0") {
            Log.e("noresult", jo.get("total").toString())
            // The no-result layout shows only when total is exactly "0"; any other total hides it.
            layout_no_result.visibility = View.VISIBLE
        }else{
            layout_no_result.visibility = View.GONE
        }

        list = jsArrayObj.getJSObject()
        // With maxRows 15, a page of 15 rows leaves loading open and moves startPage on, while a
        // page of 9 rows is taken as the last and stops further loads.
        if (list!!.size > 0) {
            adapter.addDataArray(list!!);
            startPage++
            isLoadMore =  (list!!.size != maxRows)
        } else {
            // An empty page stops paging until a new query or refresh resets isLoadMore.
            isLoadMore = true
        }
    }

    override fun onBackPressed() {
        // Back closes an open search field first, and leaves the activity only when the field is
        // already closed.
        if (search_view.isSearchOpen()) {
            search_view.closeSearch()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        val item = menu.findItem(R.id.action_search)
        // Ties the search view to the toolbar menu item so that tapping the item opens it.
        search_view.setMenuItem(item)

        return true
    }
}
