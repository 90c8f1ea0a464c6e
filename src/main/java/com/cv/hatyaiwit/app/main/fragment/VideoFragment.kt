/*
 * Loads video entries from "videoList" into a two-column grid when the view is created.
 * onCreateView inflates the layout, sets up Prefs and calls init. init builds the request body,
 * sets the grid layout, adapter and spacing decoration, and starts one background request. The
 * response reaches updateView on the UI thread and is appended to the adapter. dpToPx needs
 * resources, so it only works while the fragment is attached, as it is during init.
 */
package com.cv.hatyaiwit.app.main.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.GalleryFragmentAdapter
import com.cv.hatyaiwit.app.library.module.GridSpacingItemDecoration
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs
import kotlinx.android.synthetic.main.tab_fragment_news.view.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class VideoFragment : Fragment() {
    private var startPage = 0
    /**
     * Rows requested per call, 4 here, so the first load fills two grid rows of two items.
     */
    protected var maxRows = 4

    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""

    private lateinit var nfa: GalleryFragmentAdapter
    private var fn_name = "videoList"
    /**
     * Given to the adapter's constructor; no request in this class uses it.
     */
    private var fn_detail_name = "videoDetail"

    private var isLoadMore = false
    private lateinit var v: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        v = inflater.inflate(R.layout.tab_fragment_news, container, false)

        // activity!! throws if no host activity is attached yet.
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
        // json is fixed with start 0 and rows 4, and it is reused for the request in callGetSync.
        json = gson.toJson(gsobj)

        nfa = GalleryFragmentAdapter(v.context, fn_detail_name)
        val lm = GridLayoutManager(v.context, 2)
        v.recyclerview.layoutManager = lm
        v.recyclerview.adapter = nfa
        val sGap = dpToPx(5)
        // The decoration gets the same 2 used as the grid's span count, plus the 5dp gap converted
        // to pixels; calling init twice would stack a second decoration.
        v.recyclerview.addItemDecoration(GridSpacingItemDecoration(2, sGap, false))


        this.callGetSync()
    }

    private fun callGetSync() {
        isLoadMore = true
        val httpService = HttpService(fn_name, json)
        doAsync {
            val result = httpService.execute()
            uiThread {
                // Empty text or an empty JSON array leaves the grid unchanged.
                if (result.isNotEmpty() && result != "[]") {
                    updateView(result)
                }
            }
        }
    }

    internal fun updateView(result: String) {
        val jsObj = JSArrayObject(result)
        val array = jsObj.jsObject
        // !! throws NullPointerException if jsObject is null.
        nfa.addDataArray(array!!)
    }

    private fun dpToPx(dp: Int): Int {
        // Scales dp by the screen density and rounds to the nearest pixel: at density 2.0, 5 gives
        // 10.0, which rounds to 10; at density 1.5 it gives 7.5, which rounds to 8.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }


}
