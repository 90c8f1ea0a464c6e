/*
 * Shows a gallery as a two-column grid. On view creation it serializes a paging request with start
 * 0 and maxRows rows, fetches it through HttpService off the main thread, and appends the parsed
 * items to the grid's adapter. onCreateView assigns v before init, and init reads v.context for
 * the adapter and layout manager. init also builds json before callGetSync, which passes json to
 * the service. Only the first page of four rows is requested.
 */
package com.cv.hatyaiwit.app.main.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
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
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class GalleryFragment : Fragment() {

    private var isLoadMore: Boolean = false
    private lateinit var nfa: GalleryFragmentAdapter

    private var startPage: Int = 0

    private lateinit var v : View

    /**
     * Four rows fill two full lines of the two-column grid.
     */
    protected var maxRows: Int = 4

    private val gsobj = GsonObject()
    private val gson = Gson()

    private var json: String = ""

    private val fn_name = "galleryList"
    private val fn_detail_name = "galleryDetail"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        v = inflater.inflate(R.layout.tab_fragment_news, container, false)

        // Sets up the Prefs library, named after the activity's package, before the grid loads.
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

        json = gson.toJson(gsobj)

        nfa = GalleryFragmentAdapter(v.context, fn_detail_name)
        // The column count 2 here must match the span count passed to GridSpacingItemDecoration
        // below, or the spacing will not line up with the columns.
        val lm = GridLayoutManager(v.context, 2)
        v.findViewById<RecyclerView>(R.id.recyclerview).layoutManager = lm
        v.findViewById<RecyclerView>(R.id.recyclerview).adapter = nfa

        // Adds spacing of 5 dp, converted to pixels for this screen, between grid cells.
        v.findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(GridSpacingItemDecoration(2, dpToPx(5), false))

        callGetSync()
    }

    private fun callGetSync() {
        isLoadMore = true

        val httpService = HttpService(fn_name, json)

        // The request runs on a background thread, and the adapter is updated only inside
        // uiThread. A reply that is empty or exactly "[]" is ignored.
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

    /**
     * Converts dp to whole pixels using the screen density and rounds to the nearest pixel. For
     * example, 5 dp at density 1.5 gives 7.5, which rounds to 8 px; at density 2.0 it gives 10 px.
     */
    private fun dpToPx(dp: Int): Int {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics))
    }

}
