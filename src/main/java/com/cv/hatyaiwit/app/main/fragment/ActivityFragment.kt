/*
 * Shows one list of activity items. On view creation it serializes a paging request with start 0
 * and maxRows rows, and sends it with the list name through HttpService off the main thread. The
 * parsed reply is then appended to a vertical RecyclerView adapter. onCreateView must assign v
 * before init, because init reads v.context and finds the RecyclerView through it. Only the first
 * page is ever requested, since nothing here moves startPage past 0.
 */
package com.cv.hatyaiwit.app.main.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.ActivityFragmentNopicAdapter
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ActivityFragment : Fragment() {
    private var isLoadMore: Boolean = false
    private lateinit var nfa: ActivityFragmentNopicAdapter

    private var startPage: Int = 0

    private lateinit var v : View

    protected var maxRows: Int = 5

    private val gsobj = GsonObject()
    private val gson = Gson()

    private var json: String = ""

    /**
     * fn_name selects the list that callGetSync fetches; fn_detail_name is only handed to the
     * adapter.
     */
    private val fn_name = "activityListFront"
    private val fn_detail_name = "activityDetail"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        v = inflater.inflate(R.layout.tab_fragment_news_nopic, container, false)

        // Configures the Prefs library with the host activity's package name as the preference
        // name before the list starts loading.
        val builder = Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)
        builder.setPrefsName(activity!!.packageName)
                .setUseDefaultSharedPreference(true)
                .build()
        init()
        return v
    }

    private fun init() {
        startPage = 0
        gsobj.start = startPage
        gsobj.rows = maxRows

        // json must be built here, before callGetSync, because HttpService receives it when it is
        // constructed.
        json = gson.toJson(gsobj)

        nfa = ActivityFragmentNopicAdapter(v.context, fn_detail_name)
        val layoutManager = LinearLayoutManager(v.context)
        v.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = layoutManager
        v.findViewById<RecyclerView>(R.id.recyclerview).adapter = nfa

        callGetSync()
    }

    private fun callGetSync() {
        isLoadMore = true

        val httpService = HttpService(fn_name, json)

        // execute runs on a background thread, and only the uiThread block touches the adapter. An
        // empty reply or the literal "[]" leaves the list unchanged.
        doAsync {
            val result = httpService.execute()
            uiThread {
                if (result.length > 0 && result != "[]") {
                    updateView(result)
                }
            }
        }
    }

    internal fun updateView(result: String) {
        val jsObj = JSArrayObject(result)

        val array: ArrayList<String>? = jsObj.jsObject

        nfa.addDataArray(array!!)
    }
}
