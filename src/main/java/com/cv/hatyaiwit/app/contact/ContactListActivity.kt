/*
 * Shows a paged list of contacts for the "cid" passed in the launching intent, fetched in the
 * background through HttpService with fn_name and a Gson-serialized GsonObject as the request
 * body. onCreate wires the RecyclerView and pull-to-refresh, then init builds the first request
 * and setupList sends it. Scrolling to the bottom calls initLoadMore and loadmoreList for the next
 * page. Both paths hand the response to updateList, which appends rows to the adapter and advances
 * startPage, while isLoadMore blocks overlapping page requests and stays set after a short or
 * empty page until a later full page clears it.
 */
package com.cv.hatyaiwit.app.contact

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.ContactListAdapter
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_contact_list.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ContactListActivity : AppCompatActivity() {

    /**
     * Number of pages loaded so far, not a row offset: after one full page it is 1, and that is
     * what the next load-more request sends as start.
     */
    private var startPage: Int = 0
    private var maxRows: Int = 20
    var fn_name: String = "callList"
    var json: String = ""
    private var list: ArrayList<String>? = ArrayList()
    private var adapter: ContactListAdapter = ContactListAdapter(this@ContactListActivity)
    private var gsobj: GsonObject = GsonObject()
    private var isLoadMore: Boolean = false
    private var totalItemCount:Int = 0
    private var pastVisiblesItems:Int = 0
    private var visibleItemCount:Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_list)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val layoutManager = LinearLayoutManager(this@ContactListActivity)
        recyclerview.layoutManager = layoutManager
        recyclerview.adapter = adapter
        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                if(dy > 0) { //check for scroll down
                    visibleItemCount = layoutManager.childCount;
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                    if (!isLoadMore) {
                        // The bottom is reached when the first visible position plus the visible
                        // count covers every item: with 20 items, first visible 12 and 8 on
                        // screen, 12 + 8 >= 20. The maxRows check keeps a short first page from
                        // ever asking for more.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            //End of the list
                            if (totalItemCount >= maxRows) {
                                initLoadMore()
                            }
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener { refreshItems() }


        init()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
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

    fun showNoResult(isShow:Boolean) {
        if (!isShow) {
            swipeRefreshLayout.visibility = View.VISIBLE
            progressing.visibility = View.VISIBLE
            layout_no_result.visibility = View.GONE
        } else {
            swipeRefreshLayout.visibility = View.GONE
            progressing.visibility = View.GONE
            layout_no_result.visibility = View.VISIBLE
        }
    }

    private fun init() {
        startPage = 0
        gsobj.start = 0
        gsobj.rows = maxRows
        // The !! throws if the activity was started without any extras.
        gsobj.cid = intent.extras!!.getString("cid")

        json = Gson().toJson(gsobj)

        setupList()
    }

    private fun setupList() {
        // The full-screen spinner hides the list until the first page returns.
        showProgress(true)
        doAsync {
            val result = HttpService(fn_name, json).execute()

            uiThread {
               showProgress(false)

                // An empty body or an empty JSON array shows the no-result layout instead of the
                // list.
                if (!result.isEmpty() && result!="[]") {
                    updateList(result)
                }else{
                    showNoResult(true)
                }
            }
        }
    }

    private fun refreshItems() {
        // init also resets startPage, so the reloaded list starts again from the first page.
        gsobj.start = 0
        adapter.clearDataArray()
        init()
        // This runs right after the request is started, so the pull-to-refresh spinner stops
        // before the new page arrives; the full-screen spinner from setupList covers the wait.
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
        swipeRefreshLayout.isRefreshing = false
    }

    private fun initLoadMore() {
        if (!isLoadMore) {
            gsobj.start = startPage

            json = Gson().toJson(gsobj)

            // Set before the request so further scroll events do nothing until updateList or an
            // empty response clears it.
            isLoadMore = true
            loadmoreList()
        }
    }

    private fun loadmoreList() {
        showProgress2(true)
        doAsync {
            // Uses the json built in initLoadMore, which carries the current startPage as start.
            val result = HttpService(fn_name, json).execute()

            uiThread {
                showProgress2(false)

                if (!result.isEmpty() && result!="[]") {
                    updateList(result)
                } else if (result.isEmpty()) {
                    // A failed request lets the next scroll try again; "[]" is the end.
                    isLoadMore = false
                }
            }
        }
    }

    fun updateList(result: String) {
        val jsObj = JSArrayObject(result)
        // Each successful page replaces list; the adapter keeps the accumulated rows.
        list = jsObj.getJSObject()

        if (list!!.size > 0) {
            adapter.addDataArray(list!!)
            startPage++
            if (list!!.size == maxRows) {
                isLoadMore = false
            }
        } else {
            // An array that parses to no rows marks the list as finished and blocks further loads.
            isLoadMore = true
        }
    }
}
