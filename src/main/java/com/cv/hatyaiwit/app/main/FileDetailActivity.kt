/*
 * Shows the detail of one record, picked by an id passed in the launching intent: it serializes
 * that id to JSON, posts it through HttpService on a background thread, then fills a subject, an
 * optional date and a downloadable-file list from the JSON reply. onCreate reads the extras and
 * shows a blocking progress dialog before starting the request. callGetSync, runLongTask and
 * initSync build and send the request. updateList parses the reply on the UI thread and dismisses
 * the dialog once the views are set.
 */
package com.cv.hatyaiwit.app.main

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.FileList
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FileDetailActivity : AppCompatActivity() {

    /**
     * Record id from the "id" extra; initSync copies it into gsobj so it travels in the request
     * body.
     */
    private var id = 0

    protected var LOG = "PhuketGames"
    /**
     * The default is replaced in onCreate by the "fn_name" extra and passed as the first argument
     * to HttpService.
     */
    protected var fn_name = "newsDetail"
    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Request body last built by initSync; runLongTask hands it to HttpService.
     */
    private var json = ""
    private var alist = ArrayList<String>()
    private var alistFile = ArrayList<String>()
    private var lm1 = LinearLayoutManager(this)
    private var sl1 = FileList(this)
    /**
     * Must be assigned in onCreate before callGetSync, because both the empty-reply branch and
     * updateList dismiss it.
     */
    private lateinit var progressing: ProgressDialog
    private lateinit var jo: JsonObject

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_detail)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The extras are required, and the "fn_name" extra must be present, or the !! operators
        // throw.
        id = intent.extras!!.getInt("id")
        title = intent.extras!!.getString("title")
        fn_name = intent.extras!!.getString("fn_name")!!
        Log.e("init", "id : $id")
        Log.e("init", "fn_name : $fn_name")
        gsobj = GsonObject()
        gson = Gson()
        Log.e("init", "json : $json")
        // The dialog is indeterminate and cannot be cancelled. It is dismissed at the end of
        // updateList, or on an empty response.
        progressing = ProgressDialog.show(this, "Please wait.", "Loading...", true, false)
        // Called only after progressing is assigned, since the async callback dismisses it.
        callGetSync()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun callGetSync() {
        // runLongTask runs off the main thread; the uiThread block returns to the main thread for
        // the view updates.
        doAsync {
            val result = runLongTask()
            uiThread {
                // An empty response skips updateList entirely, so nothing is parsed and no views
                // change; only the dialog is dismissed.
                if (result.isNotEmpty()) {
                    updateList(result)
                } else {
                    progressing.dismiss()
                }
            }
        }
    }

    /**
     * Runs on the background thread: it builds the body, then returns HttpService's reply string
     * unchanged.
     */
    internal fun runLongTask(): String {
        json = initSync()
        val httpService = HttpService(fn_name, json)
        return httpService.execute()
    }

    /**
     * Writes the serialized gsobj into the json field as well as returning it.
     */
    private fun initSync(): String {
        gsobj.id = id
        json = gson.toJson(gsobj)
        return json
    }

    /**
     * Expects a top-level object with "subject", "create_date", "file" and "filecount" members.
     */
    internal fun updateList(result: String) {
        // Reading outer structure
        Log.e("updateList", result)

        val jsonParser = JsonParser()
        // A reply whose top level is not a JSON object fails this cast.
        jo = jsonParser.parse(result) as JsonObject

        // Setting subject and date
        val subj = this@FileDetailActivity.findViewById(R.id.subj) as TextView
        subj.text = jo.get("subject").asString

        // An empty create_date hides the date view instead of showing a blank line.
        if (jo.get("create_date").asString == "") {
            (this@FileDetailActivity.findViewById(R.id.date) as TextView).visibility = View.GONE
        } else {
            (this@FileDetailActivity.findViewById(R.id.date) as TextView).visibility = View.VISIBLE
            val date = this@FileDetailActivity.findViewById(R.id.date) as TextView
            date.text = jo.get("create_date").asString
        }

        // Setting file
        val obj_result1 = jo.get("file").toString()
        // The "file" member is turned back into JSON text and given to JSArrayObject; its result
        // becomes the list of strings behind FileList.
        val lobj1 = JSArrayObject(obj_result1)
        alistFile = lobj1.getJSObject() as ArrayList<String>
        sl1 = FileList(this@FileDetailActivity, alistFile)
        (this@FileDetailActivity.findViewById(R.id.recycler_download) as RecyclerView)
                .adapter = sl1
        // A span count of 1 lays the files out in a single column.
        lm1 = GridLayoutManager(this, 1)
        (this@FileDetailActivity.findViewById(R.id.recycler_download) as RecyclerView)
                .itemAnimator = FadeInAnimator()
        (this@FileDetailActivity.findViewById(R.id.recycler_download) as RecyclerView)
                .getItemAnimator().setAddDuration(300)
        (this@FileDetailActivity.findViewById(R.id.recycler_download) as RecyclerView)
                .getItemAnimator().setRemoveDuration(300)
        (this@FileDetailActivity.findViewById(R.id.recycler_download) as RecyclerView)
                .getItemAnimator().setMoveDuration(300)
        (this@FileDetailActivity.findViewById(R.id.recycler_download) as RecyclerView)
                .getItemAnimator().setChangeDuration(300)
        (this@FileDetailActivity.findViewById(R.id.recycler_download) as RecyclerView)
                .setHasFixedSize(true)
        (this@FileDetailActivity.findViewById(R.id.recycler_download) as RecyclerView)
                .layoutManager = lm1
        // The section's visibility follows "filecount", not the list size: a filecount of 0 hides
        // it even though the adapter is already set.
        if (jo.get("filecount").asInt > 0){
            (this@FileDetailActivity.findViewById(R.id.show_file) as LinearLayout).visibility = View.VISIBLE
        } else {
            (this@FileDetailActivity.findViewById(R.id.show_file) as LinearLayout).visibility = View.GONE
        }

        // Dismissed only after every view above has been filled.
        progressing.dismiss()
    }
}
