/*
 * Lists document entries by subject in a RecyclerView. addDataArray fills the list from JSON
 * strings and clearDataArray empties it, and each change is announced to the RecyclerView. Tapping
 * a row depends on file_len: it either opens the entry's link in whatever app handles it or opens
 * FileDetailActivity.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Intent
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.cv.hatyaiwit.app.main.FileDetailActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class CitizenGuideAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<CitizenGuideAdapter.ViewHolder>() {
    private var slo: MutableList<ShowListObject> = ArrayList<ShowListObject>()
    private var gson: Gson? = null
    private var json = ""
    private lateinit var v: View

    /**
     * Appends one row per string, reading only id, subject, link, file_len and fn_name. A
     * non-object string or a missing key throws, and the rows parsed before it stay added.
     */
    fun addDataArray(al: ArrayList<String>) {
        val count = al.size

        for (i in 0 until count) {
            val a = al[i]
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(a) as JsonObject
            val s = ShowListObject()
            s.id = jo.get("id").asInt
            s.subject = jo.get("subject").asString
            s.link = jo.get("link").asString
            // file_len must be an integer in the JSON, and it decides the tap action in
            // onBindViewHolder.
            s.file_len = jo.get("file_len").asInt
            s.fn_name = jo.get("fn_name").asString
            slo.add(s)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is taken before clear because it reads zero afterwards.
        val s = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, s)
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var subject: TextView

        init {
            list = view.findViewById<View>(R.id.list) as LinearLayout
            subject = view.findViewById<View>(R.id.subject) as TextView
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Every row uses list_file_subject. v keeps the latest inflated view, and its context
        // later starts the link viewer.
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_file_subject, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        holder.subject.text = sl.subject
        holder.list.setOnClickListener {
            // A single file is opened directly by its link, otherwise the file list is shown
            if (sl.file_len == 1) {
                val url_link = sl.link.toString()
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url_link)
                v.context.startActivity(intent)
            } else {
                val intent = Intent(parent_view, FileDetailActivity::class.java)
                intent.putExtra("id", sl.id)
                intent.putExtra("title", "เอกสาร")
                intent.putExtra("fn_name", sl.fn_name)
                parent_view.startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }
}
