/*
 * Fetches one service's details from a remote call in the background and shows them as an HTML
 * description, a vertical file list and a horizontal image strip. onCreateView inflates the layout
 * and checks the connection; while offline, a dialog re-runs the check until it passes. Once
 * online, callGetSync shows the progress bar, runs runLongTask off the main thread and hands a
 * non-empty reply to updateList on the UI thread. runLongTask serializes the shared GsonObject,
 * stamped with the current page, as the request body. Every screen update goes through the view
 * field v, so onCreateView must run before any of them.
 */
package com.cv.hatyaiwit.app.service

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.FileList
import com.cv.hatyaiwit.app.library.adapter.ImageDocList
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ServiceDetail : Fragment() {

    /**
     * fn_name and mLayout here share names with instance properties, and the class body reads the
     * instance ones, because members take precedence over companion members.
     */
    companion object {
        protected var LOG = "ServiceDetail"
        protected var fn_name = "contentServiceList"
        protected var mLayout = R.layout.service_detail
        protected var mView1 = R.id.content

        protected var mView2 = R.id.ll_button_update

        protected var maxRows = 10
    }

    /**
     * Set in onCreateView; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var v: View
    private lateinit var iServ: ConnectionServices
    private var rootView: View? = null
    private var sl1: FileList? = null
    private var sl2: ImageDocList? = null
    private var lm1: LinearLayoutManager? = null
    private var lm2: LinearLayoutManager? = null
    private var alist: ArrayList<String>? = null

    /**
     * Passed to HttpService as the name of the remote call.
     */
    protected var fn_name = "contentServiceList"

    protected var mLayout = R.layout.service_detail

    private val gsobj = GsonObject()
    private val gson = Gson()

    /**
     * Holds the request body last built by runLongTask.
     */
    private var json = ""

    /* Get Load More Content */
    private var page = 1
    /**
     * The page is read only when initSync builds the request, so set it before the view is
     * created. It is kept in the arguments too, which a fragment rebuilt after rotation or a
     * process restore gets back.
     */
    fun setPage(newPage: Int) {
        page = newPage
        arguments = Bundle().apply { putInt("page", newPage) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(this.mLayout, container, false)
        // If there is no "page" argument, the current field value is kept. For example, after
        // setPage(3) and a rebuild, the field starts at 1 again, but the argument gives back 3.
        page = arguments?.getInt("page", page) ?: page

        iServ = ConnectionServices()
        // Throws if the fragment is added without a container. The lookup searches the container,
        // not the inflated v.
        rootView = container!!.findViewById<View>(mView1)

        // The check runs on every view creation, so a rebuilt view fetches its data again.
        checkInternetAlert(v)

        return v
    }

    private fun checkInternetAlert(v: View) {
        // context!! requires the fragment to be attached.
        if (!iServ.isInternetConnected(this.context!!)) {
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(R.string.no_internet)
            // The button re-runs the check. If the dialog is cancelled instead, nothing is
            // fetched.
            builder.setPositiveButton(R.string.accept
            ) { _, _ -> checkInternet(v) }
            builder.show()
        } else {
            callGetSync()
        }
    }

    private fun checkInternet(v: View) {
        if (!iServ.isInternetConnected(this.context!!)) {
            checkInternetAlert(v)
        } else {
            callGetSync()
        }
    }

    private fun callGetSync() {
        // The progress bar is hidden in updateList, or here for an empty (failed) result.
        toggleProcessing("show")
        doAsync {
            val result = runLongTask()
            uiThread {
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    toggleProcessing("hide")
                }
            }
        }
    }

    /**
     * Expects a JSON object with the keys description, file, filecount, img and imgcount. A
     * missing key gives null and throws on asString or asInt, and a top-level array fails the
     * JsonObject cast.
     */
    internal fun updateList(result: String) {
        toggleProcessing("hide")

        Log.e("updateList", result)

        val jsonParser = JsonParser()
        val obj = jsonParser.parse(result) as JsonObject

        // description
        val content = obj.get("description").asString

        v.findViewById<WebView>(R.id.desc).setVerticalScrollBarEnabled(false)
        v.findViewById<WebView>(R.id.desc).setHorizontalScrollBarEnabled(false)
        v.findViewById<WebView>(R.id.desc).getSettings().setLoadWithOverviewMode(true)
        v.findViewById<WebView>(R.id.desc).getSettings().setUseWideViewPort(true)
        // Loaded as it is, not as a URL-encoded data address, so a "#" or "%" in the HTML stays
        // text, and non-ASCII HTML is decoded as UTF-8.
        v.findViewById<WebView>(R.id.desc).loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)

        // file list
        val obj_result1 = obj.get("file").toString()

        val lobj1 = JSArrayObject(obj_result1)
        val alistFile = lobj1.getJSObject() as ArrayList<String>

        // activity is null if the fragment has been detached by the time the reply arrives.
        sl1 = FileList(activity, alistFile)
        v.findViewById<RecyclerView>(R.id.recycler_download).adapter = sl1
        lm1 = GridLayoutManager(activity, 1)
        v.findViewById<RecyclerView>(R.id.recycler_download).itemAnimator = FadeInAnimator()
        v.findViewById<RecyclerView>(R.id.recycler_download).itemAnimator.addDuration = 300
        v.findViewById<RecyclerView>(R.id.recycler_download).itemAnimator.removeDuration = 300
        v.findViewById<RecyclerView>(R.id.recycler_download).itemAnimator.moveDuration = 300
        v.findViewById<RecyclerView>(R.id.recycler_download).itemAnimator.changeDuration = 300

        v.findViewById<RecyclerView>(R.id.recycler_download).setHasFixedSize(true)
        v.findViewById<RecyclerView>(R.id.recycler_download).layoutManager = lm1

        // The section's visibility follows the server's count, not the list size. With filecount
        // 0, the section is hidden even if the file array has entries.
        if (obj.get("filecount").asInt > 0) {
            v.findViewById<LinearLayout>(R.id.show_file).visibility = View.VISIBLE
        } else {
            v.findViewById<LinearLayout>(R.id.show_file).visibility = View.GONE
        }

        // image list
        val obj_result2 = obj.get("img").toString()

        val lobj2 = JSArrayObject(obj_result2)
        val alistFileImage = lobj2.getJSObject() as ArrayList<String>

        sl2 = ImageDocList(activity, alistFileImage)
        v.findViewById<RecyclerView>(R.id.recycler_image).adapter = sl2
        // The images scroll sideways in a single row.
        lm2 = LinearLayoutManager(v.context, LinearLayoutManager.HORIZONTAL, false)
        v.findViewById<RecyclerView>(R.id.recycler_image).itemAnimator = FadeInAnimator()
        v.findViewById<RecyclerView>(R.id.recycler_image).itemAnimator.addDuration = 300
        v.findViewById<RecyclerView>(R.id.recycler_image).itemAnimator.removeDuration = 300
        v.findViewById<RecyclerView>(R.id.recycler_image).itemAnimator.moveDuration = 300
        v.findViewById<RecyclerView>(R.id.recycler_image).itemAnimator.changeDuration = 300

        v.findViewById<RecyclerView>(R.id.recycler_image).setHasFixedSize(true)
        v.findViewById<RecyclerView>(R.id.recycler_image).layoutManager = lm2

        if (obj.get("imgcount").asInt > 0) {
            v.findViewById<LinearLayout>(R.id.show_img).visibility = View.VISIBLE
        } else {
            v.findViewById<LinearLayout>(R.id.show_img).visibility = View.GONE
        }
    }

    /**
     * Called from the doAsync block in callGetSync, so the request runs off the main thread.
     */
    internal fun runLongTask(): String {
        json = initSync()
        val httpService = HttpService(fn_name, json)

        return httpService.execute()
    }

    private fun initSync(): String {
        // gsobj is reused, so each call overwrites cid and page before serializing.
        gsobj.cid = "2"
        gsobj.page = page
        return gson.toJson(gsobj)
    }

    private fun toggleProcessing(todo: String) {
        // Any value other than "show" hides the bar.
        if (todo == "show") {
            v.findViewById<ProgressBar>(R.id.progressing).visibility = View.VISIBLE
        } else {
            v.findViewById<ProgressBar>(R.id.progressing).visibility = View.GONE
        }
    }

    /**
     * Scales by the display density and rounds. At density 2.0, 10 dp gives 20 px; at 1.5, 3 dp
     * gives 4.5, which rounds to 5.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(), r.displayMetrics
            )
        )
    }
}
