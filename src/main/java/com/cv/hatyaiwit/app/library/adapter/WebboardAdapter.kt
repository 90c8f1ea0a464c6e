/*
 * Turns JSON strings into webboard rows for a RecyclerView and opens a detail screen when a row is
 * tapped. addDataArray parses each string into a ShowListObject and appends it to slo.
 * clearDataArray empties slo. Both notify the adapter so the list redraws. onBindViewHolder reads
 * slo by position, fills the row's views and hides the hit and reply counters when they read "0".
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Intent
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.cv.hatyaiwit.app.webboard.DetailWebboardActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Serializable
import java.util.ArrayList

class WebboardAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<WebboardAdapter.ViewHolder>() {
    private lateinit var gson: Gson
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var appTravel: Array<String> = arrayOf("travelDetail", "foodDetail")
    private var like_fn = ""
    private var json = ""
    private var piccontent= ""

    /**
     * Each string must be a JSON object with id, subject, nickname, create_date, hits and reply.
     * If a string fails to parse or lacks a key, this throws partway through, and rows from
     * earlier strings stay added.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (i in al.indices) {
            val a = al[i]
            val jsonParser = JsonParser()
            val gsonObject = jsonParser.parse(a) as JsonObject

            val s = ShowListObject()

            s.id = gsonObject["id"].asInt
            s.subject = gsonObject["subject"].asString
            s.nickname = gsonObject["nickname"].asString
            s.create_date = gsonObject["create_date"].asString
            s.hits = gsonObject["hits"].asString
            s.reply = gsonObject["reply"].asString

            slo.add(s)
            // Each row is announced at its own index as it is appended. For example, with 3 rows
            // present, adding 2 notifies index 3 and then index 4.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is read before clearing because it is 0 afterwards. With 5 rows, this notifies
        // a removal of 5 items starting at index 0.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_webboard, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        holder.subject.text = sl.subject
        holder.nickname.text = sl.nickname
        holder.date.text = sl.create_date
        holder.hits.text = sl.hits
        // This is an exact string match, so values such as "00" or "" still show the counter. Both
        // branches set visibility because recycled holders may still carry GONE from an earlier
        // row.
        if(sl.hits == "0"){
            holder.hitsVisi.visibility = View.GONE
        }else{
            holder.hitsVisi.visibility = View.VISIBLE
        }
        holder.reply.text = sl.reply
        if(sl.reply == "0"){
            holder.replyVisi.visibility = View.GONE
        }else{
            holder.replyVisi.visibility = View.VISIBLE
        }

        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailWebboardActivity::class.java)
            // The listener captures the row bound at this moment and passes its id under the "id"
            // extra.
            intent.putExtra("id", sl.id as Serializable)
            parent_view.startActivity(intent)
        }
    }

    override fun getItemCount() = slo.size

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var subject: TextView = view.findViewById(R.id.subject)
        var nickname: TextView = view.findViewById(R.id.nickname)
        var date: TextView = view.findViewById(R.id.date)
        var hits: TextView = view.findViewById(R.id.hits)
        var reply: TextView = view.findViewById(R.id.reply)
        var hitsVisi: LinearLayout = view.findViewById(R.id.hitsVisi)
        var replyVisi: LinearLayout = view.findViewById(R.id.replyVisi)
    }

}
