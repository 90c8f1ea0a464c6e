/*
 * Loads news items from "newsList?cid=4" into a one-column list when the view is created.
 * onCreateView inflates the layout, sets up Prefs and calls init. init fixes the request body,
 * wires the adapter and layout manager, then starts one request off the main thread. The request's
 * result is parsed in updateView on the UI thread and appended to the adapter. v must be assigned
 * before init, which reads it.
 */
package com.cv.hatyaiwit.app.main.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.NewsFragmentNopicAdapter
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import kotlinx.android.synthetic.main.tab_fragment_news_nopic.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class NewsFragment3 : Fragment() {
    private var startPage = 0
    protected var maxRows = 5

    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""

    private lateinit var nfa: NewsFragmentNopicAdapter
    /**
     * Endpoint path with its category query, given to HttpService as it is.
     */
    private var fn_name = "newsList?cid=4"
    /**
     * Passed to the adapter's constructor; this class makes no request with it.
     */
    private var fn_detail_name = "newsDetail"

    private var isLoadMore = false
    private lateinit var v: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        v = inflater.inflate(R.layout.tab_fragment_news_nopic, container, false)

        // Runs before init; activity!! throws if the fragment is detached at this point.
        Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()

        init()

        return v
    }

    private fun init() {
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows
        // The serialized body is fixed here with start 0 and rows 5, and callGetSync sends this
        // same string.
        json = gson.toJson(gsobj)

        nfa = NewsFragmentNopicAdapter(v.context, fn_detail_name)
        val layoutManager = LinearLayoutManager(v.context)
        v.recyclerview.layoutManager = layoutManager
        v.recyclerview.adapter = nfa

        this.callGetSync()
    }

    private fun callGetSync() {
        isLoadMore = true
        val httpService = HttpService(fn_name, json)
        doAsync {
            val result = httpService.execute()
            uiThread {
                // An empty string or "[]" means there is nothing to append, so updateView is not
                // called.
                if (result.isNotEmpty() && result != "[]") {
                    updateView(result)
                }
            }
        }
    }

    internal fun updateView(result: String) {
        val jsObj = JSArrayObject(result)
        val array = jsObj.jsObject
        // Throws NullPointerException if jsObject is null.
        nfa.addDataArray(array!!)
    }


}
