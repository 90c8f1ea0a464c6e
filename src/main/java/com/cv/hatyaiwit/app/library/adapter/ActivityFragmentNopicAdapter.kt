/*
 * Adapts a list of JSON strings into RecyclerView rows that show an image and a subject, and
 * tapping a row opens EventsActivity with that row's id. Callers add rows with addDataArray and
 * remove them all with clearDataArray. Both methods change the shared slo list and then send the
 * matching insert or removal notification, so RecyclerView stays in step. onCreateViewHolder
 * inflates the no-picture news row layout, and onBindViewHolder fills it from slo, adding a "more"
 * link on whichever row is currently last.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.events.EventsActivity
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.ArrayList

class ActivityFragmentNopicAdapter(private val parent_view: Context, private var fn_name: String = "newsDetail") :
    RecyclerView.Adapter<ActivityFragmentNopicAdapter.ViewHolder>() {

    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = java.util.ArrayList()
    private var gson = Gson()
    private var json: String = ""
    private var fn_detail: String = ""

    fun addDataArray(al: ArrayList<String>) {
        for (a in al) {
            val jsonParser = JsonParser()
            // Each string must be a JSON object holding every key read below. A string that is not
            // an object, or one missing a key, throws and stops the loop, and the rows added
            // before it stay added and notified.
            val jo = jsonParser.parse(a) as JsonObject

            val s = ShowListObject()
            s.id = jo.get("id").asInt
            s.subject = jo.get("subject").asString
            s.display_image = jo.get("display_image").asString

            s.fn_name = jo.get("fn_name").asString
            s.link = jo.get("link").asString
            s.cid = jo.get("cid").asString
            s.table = jo.get("table").asString
            s.uploadKey = jo.get("uploadKey").asString
            s.title_detail = jo.get("title_detail").asString

            slo.add(s)
            // Only the new index is notified; for example, the fourth item added is reported at
            // position 3.
            notifyItemInserted(slo.size-1)

        }
    }
    fun clearDataArray() {
        // The count is taken before clearing because slo.size is 0 afterward; with 5 rows this
        // reports positions 0 to 4 as removed.
        val sizeGroup = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, sizeGroup)
    }
    override fun getItemCount(): Int {
        return slo.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.list_fragment_news_nopic, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]


        Glide.with(this.parent_view)
            .load(sl.display_image)
            .centerCrop()
            .crossFade()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)
        holder.subject.text = sl.subject
        holder.list.setOnClickListener {
            val intent = Intent(this.parent_view, EventsActivity::class.java)
            // EventsActivity receives the id as a String extra rather than an Int.
            intent.putExtra("tmp_id", sl.id.toString())
            parent_view.startActivity(intent)
        }

        // Only the last row shows the "more" link to the full list
        val last = this.slo.size - 1
        if (position == last) {
            holder.moreVisible.visibility = View.VISIBLE
            holder.more.setOnClickListener {
                val intent = Intent(this.parent_view, EventsActivity::class.java)
                parent_view.startActivity(intent)
            }
        } else {
            // A recycled holder may have been bound as the last row before, so the link has to be
            // hidden explicitly here.
            holder.moreVisible.visibility = View.GONE
        }
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
        var moreVisible: LinearLayout = view.findViewById(R.id.moreVisible)
        var more: TextView = view.findViewById(R.id.more)
    }

}
