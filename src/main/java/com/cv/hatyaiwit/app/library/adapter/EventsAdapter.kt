/*
 * Shows event entries in a RecyclerView as header rows and expandable detail rows. The entries are
 * built from JSON strings. addDataArray parses each string into a ShowListObject and appends it to
 * slo. getItemViewType picks the layout from the header field, and onBindViewHolder fills each row
 * and wires a tap to toggleAnswer. toggleAnswer clears the expanded flag on every entry, sets the
 * tapped entry's new state and rebinds the whole list, and setShowFaq then restores each row from
 * its flag. A non-empty tmp_id makes the matching entry open on its own after a delay.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.os.Handler
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * parent_view supplies the resources for the arrow drawables, and tmp_id holds the id of the entry
 * to open on its own, or an empty string for none.
 */
class EventsAdapter(private val parent_view: FragmentActivity, private var tmp_id: String) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private lateinit var v: View
    /**
     * The position in this list is the adapter position, and each entry's show_faq keeps its
     * expanded state while row views are recycled.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var gson = Gson()
    private var json: String = ""
    private var like_fn: String = ""
    private var fn_detail: String = ""

    /**
     * Each string must be a JSON object with every key read below, since a missing key makes get
     * return null and the asInt or asString call then throws; entries appended before that string
     * stay in the list.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (a in al) {
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(a) as JsonObject
            val s = ShowListObject()
            s.id = jo.get("id").asInt
            s.header = jo.get("header").asString
            s.subject = jo.get("subject").asString
            s.event_date = jo.get("event_date").asString
            s.table = jo.get("table").asString
            s.description = jo.get("description").asString
            s.uploadKey = jo.get("uploadKey").asString
            s.fn_name = jo.get("fn_name").asString
            s.link = jo.get("link").asString
            s.title_detail = jo.get("title_detail").asString
            s.from = jo.get("from").asString
            s.place = jo.get("place").asString
            s.show_faq = false
            slo.add(s)
            // Rows are announced one at a time, so with 3 entries already present, two new strings
            // are inserted at positions 3 and 4.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is read before clearing, because after clear slo.size is 0 and the removed
        // range would be empty.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                v = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.list_activity_header, viewGroup, false)
                ViewHolderHeader(v)
            }
            else -> {
                v = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.list_activity_detail, viewGroup, false)
                ViewHolderItem(v)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A non-empty header such as "March" gives type 0 and the header layout, and an empty
        // header gives type 1 and a detail row.
        return if (slo[position].header == "") 1 else 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val sl = slo[position]
        if (holder is ViewHolderHeader) {
            holder.header.text = sl.header
        } else if (holder is ViewHolderItem) {
            holder.item.text = sl.event_date
            holder.description.text = sl.subject
            holder.event_date_data.text = sl.event_date
            // A "-" is treated like no value, and the block is hidden. Both branches set
            // visibility because a recycled holder may still show a previous row's block.
            if (sl.from != "" && sl.from != "-") {
                holder.from_data.text = sl.from
                holder.from.visibility = View.VISIBLE
            } else {
                holder.from.visibility = View.GONE
            }
            if (sl.place != "" && sl.place != "-") {
                holder.place_data.text = sl.place
                holder.place.visibility = View.VISIBLE
            } else {
                holder.place.visibility = View.GONE
            }
            holder.sub_block.visibility = View.GONE
            // The lambda captures show_faq as it is at bind time, and stays current because
            // toggleAnswer rebinds every row.
            holder.toggleHead.setOnClickListener { toggleAnswer(holder, position, sl.show_faq, "") }
            setShowFaq(holder, position)
            // Opens the entry whose id was passed in, once the list has been laid out
            if (tmp_id != "") {
                val handler = Handler()
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        Log.e("tmp_id", tmp_id)
                        // tmp_id.toInt() throws NumberFormatException if the id is not numeric.
                        if (tmp_id.toInt() == sl.id && tmp_id != "") {
                            toggleAnswer(holder, position, sl.show_faq, tmp_id)
                        }
                    }
                }, 500)
            }
        }
    }

    /**
     * toggle is the tapped entry's current state. Every flag is reset first, so at most one entry
     * stays expanded and the tapped one takes the opposite state.
     */
    private fun toggleAnswer(holder: ViewHolderItem, position: Int, toggle: Boolean?, tmp_id: String) {
        val size = slo.size
        for (i in 0 until size) {
            holder.sub_block.visibility = View.GONE
            slo[i].show_faq = false
        }
        Log.e("toggle", toggle.toString())
        when {

            !toggle!! -> {
                holder.sub_block.visibility = View.VISIBLE
                slo[position].show_faq = true
                holder.arrow.setImageDrawable(parent_view.resources.getDrawable(R.drawable.arrow_up))
            }
            else -> {
                holder.sub_block.visibility = View.GONE
                slo[position].show_faq = false
                holder.arrow.setImageDrawable(parent_view.resources.getDrawable(R.drawable.arrow_down))
            }
        }
        // After any toggle the id becomes "0" rather than empty, so later binds still post the
        // delayed check, but it now compares each entry against 0.
        this.tmp_id = "0"
        this.notifyDataSetChanged()
    }

    /**
     * The !! throws on a null flag, and entries from addDataArray always start with false.
     */
    private fun setShowFaq(holder: ViewHolderItem, position: Int) {
        when {

            slo[position].show_faq!! -> {
                holder.sub_block.visibility = View.VISIBLE
                holder.arrow.setImageDrawable(parent_view.resources.getDrawable(R.drawable.arrow_up))
            }
            else -> {
                holder.sub_block.visibility = View.GONE
                holder.arrow.setImageDrawable(parent_view.resources.getDrawable(R.drawable.arrow_down))
            }
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * Holds the views of one detail row. sub_block is the part shown when the row is expanded, and
     * toggleHead receives the tap.
     */
    inner class ViewHolderItem(var view: View) : RecyclerView.ViewHolder(view) {
        var item: TextView = view.findViewById(R.id.item)
        var arrow: ImageView = view.findViewById(R.id.arrow)
        var list: LinearLayout = view.findViewById(R.id.list)
        var description: TextView = view.findViewById(R.id.description)
        var event_date_data: TextView = view.findViewById(R.id.event_date_data)
        var from_data: TextView = view.findViewById(R.id.from_data)
        var place_data: TextView = view.findViewById(R.id.place_data)
        var sub_block: LinearLayout = view.findViewById(R.id.sub_block)
        var toggleHead: LinearLayout = view.findViewById(R.id.toggleHead)
        var from: LinearLayout = view.findViewById(R.id.from)
        var place: LinearLayout = view.findViewById(R.id.place)
    }

    inner class ViewHolderHeader(var view: View) : RecyclerView.ViewHolder(view) {
        var header: TextView = view.findViewById(R.id.header)
    }
}
