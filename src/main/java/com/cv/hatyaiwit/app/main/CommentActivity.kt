/*
 * Shows a paged list of comments for the uploadKey and tid passed in the intent, fetched with
 * HttpService("commentList") using a GsonObject serialized to JSON. init resets paging and loads
 * the first page. The scroll listener calls initLoadMore near the bottom to load the next page,
 * and updateList appends each reply to the adapter. The isLoadMore flag stops requests from
 * overlapping or continuing past the last page. Pull-to-refresh and closing the add-comment dialog
 * both clear the adapter and reload from the first page.
 */
package com.cv.hatyaiwit.app.main

import android.content.ContextWrapper
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.CommentAdapter
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.cv.hatyaiwit.app.library.utils.DialogAddComment
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs

import kotlinx.android.synthetic.main.activity_comment.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CommentActivity : AppCompatActivity() {

    /**
     * True while a next page is being fetched, or once paging has ended. It blocks the scroll
     * listener and is cleared only by a full page in updateList or by an empty reply in
     * loadmoreList.
     */
    private var isLoadMore = false
    private var pastVisiblesItems: Int = 0
    /**
     * Counts the non-empty pages added since the last init and is sent as gsobj.start for the next
     * page. After a first page of 10 rows it is 1, so the next request carries start=1.
     */
    private var startPage: Int  = 0
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var uploadKey = ""
    private var tid = ""

    var fn_name = "commentList"


    /**
     * Page size sent as rows. It is also the threshold that lets scroll loading begin and the
     * reply size that allows a further page.
     */
    private var maxRows = 10
    private var gsobj = GsonObject()
    /**
     * Request body read by the background block in setupList and loadmoreList, so it must be
     * rebuilt before either runs.
     */
    private var json = ""

    private var list: ArrayList<String> ? = ArrayList()
    private var adapter = CommentAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)

        // These `!!` calls crash if the activity is started without extras.
        uploadKey = intent.extras!!.getString("uploadKey","")
        tid = intent.extras!!.getString("tid","")
        title = intent.extras!!.getString("title_name","")

        Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val layoutManager = LinearLayoutManager(this)
        recyclerview.layoutManager = layoutManager
        recyclerview.adapter = adapter

        recyclerview.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                if (dy > 0) /* scroll down */ {
                    visibleItemCount = layoutManager.childCount
                    totalItemCount = layoutManager.itemCount
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoadMore) {
                        // Example: 10 items, 5 on screen, first visible at 5 gives 5+5 >= 10 and
                        // 10 >= 10, so the next page loads. With fewer than maxRows items it never
                        // loads.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && totalItemCount >= maxRows) {
                            initLoadMore()
                        }
                    }
                }
            }
        })

        swipeRefreshLayout.setOnRefreshListener {
            refreshItems()
        }

        val dac = DialogAddComment(this,uploadKey,tid)
        // A closed dialog reloads from the first page, so a newly added comment shows.
        // showNoComment(false) first undoes any empty-state layout.
        dac.setOnDismissListener{
            showNoComment(false)
            adapter.clearDataArray()
            init()
        }

        // Comments can be added only when an uploadKey was passed.
        if (uploadKey != "") {
            fab.visibility = View.VISIBLE
            fab.setOnClickListener {
                dac.show()
            }
        }
        else{
            fab.visibility = View.GONE
        }


        showProgress(false)
        showProgress2(false)
        init()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    fun showProgress(isShow:Boolean){
        if(!isShow){
            swipeRefreshLayout.visibility = View.VISIBLE
            progressing.visibility = View.GONE
        }
        else{
            swipeRefreshLayout.visibility = View.GONE
            progressing.visibility = View.VISIBLE
        }
    }

    fun showProgress2(isShow:Boolean){
        if(!isShow){
            progressing2.visibility = View.GONE
        }
        else{
            progressing2.visibility = View.VISIBLE
        }
    }
    fun showNoComment(isShow:Boolean){
        if(!isShow){
            swipeRefreshLayout.visibility = View.VISIBLE
            progressing.visibility = View.VISIBLE
            layout_no_comment.visibility = View.GONE
        }
        else{
            swipeRefreshLayout.visibility = View.GONE
            progressing.visibility = View.GONE
            layout_no_comment.visibility = View.VISIBLE
        }
    }

    /**
     * Resets only the offset and request body. isLoadMore keeps its value.
     */
    private fun init(){
        startPage = 0
        gsobj.start = 0
        gsobj.rows = maxRows
        gsobj.uploadKey = uploadKey
        gsobj.tid = tid
        json = Gson().toJson(gsobj)
        setupList()
    }

    private fun setupList(){
        showProgress(true)
        // The HTTP call runs off the main thread, and the reply is handled back on the UI thread.
        doAsync {
            Log.e("json",json)
            val obj = HttpService(fn_name,json)
            val result = obj.execute()
            uiThread {
                it.showProgress(false)
                Log.e("result",result)
                // A failed call (empty string) and an empty array ("[]") both show the no-comment
                // layout.
                if (result.isNotEmpty()) {
                    if(result != "[]"){
                        it.updateList(result)
                    }
                    else{
                        it.showNoComment(true)
                    }
                }
                else{
                    it.showNoComment(true)
                }
            }
        }
    }

    private fun refreshItems(){
        adapter.clearDataArray()
        init()
        // The refresh spinner stops at once because init returns before the reply arrives, and the
        // main progress view covers the loading.
        onItemsLoadComplete()
    }
    private fun onItemsLoadComplete(){
        swipeRefreshLayout.isRefreshing = false
    }
    private fun initLoadMore(){
        if(!isLoadMore) {
            // Set until the page arrives, so further scrolling asks for nothing more meanwhile.
            isLoadMore = true
            gsobj.start = startPage
            json = Gson().toJson(gsobj)
            loadmoreList()
        }
    }

    private fun loadmoreList(){
        showProgress2(true)
        doAsync {
            val obj = HttpService(fn_name,json)
            val result = obj.execute()
            uiThread {
                it.showProgress2(false)
                // An empty or "[]" reply is dropped here without showing the no-comment layout. "[]"
                // ends paging; an empty (failed) reply lets the next scroll ask again.
                if (result.isNotEmpty()) {
                    if(result != "[]"){
                        it.updateList(result)
                    }
                }
                else{
                    it.isLoadMore = false
                }
            }
        }
    }

    /**
     * Parses the reply into strings, appends them and advances startPage. Only a page of exactly
     * maxRows re-enables loading. With rows=10, a reply of 7 leaves isLoadMore true after a
     * load-more, so paging stops. A parsed-empty list sets it true outright.
     */
    fun updateList(result:String){
        val jsObj = JSArrayObject(result)
        list = jsObj.getJSObject()
        if(list!!.isNotEmpty()){
            adapter.addDataArray(list!!)
            startPage++
            if(list!!.size == maxRows){
                isLoadMore = false
            }
        }
        else{
            isLoadMore = true
        }
    }
}
