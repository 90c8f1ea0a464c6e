/*
 * Shows a list of events in a RecyclerView, built from JSON strings. addDataArray parses each
 * string into a ShowListObject and appends it to slo, and clearDataArray empties slo. The
 * RecyclerView reads slo through getItemCount and onBindViewHolder. getItemViewType and
 * onCreateViewHolder give the first row a full-width layout. Each bound row shows an image, a
 * countdown or the today label and a date range; tapping the row opens DetailActivity, and a share
 * button offers the row's link through a chooser.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Intent
import android.support.v4.app.FragmentActivity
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
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.cv.hatyaiwit.app.main.DetailActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class CalendarAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<CalendarAdapter.ViewHolder>() {
    /**
     * Backing list in display order; every add and clear is paired with a notify call so the
     * RecyclerView stays in step with it.
     */
    private var slo: MutableList<ShowListObject> = ArrayList<ShowListObject>()
    private var gson: Gson? = Gson()
    private var json: String? = ""
    /**
     * Holds the view most recently inflated by onCreateViewHolder and is reassigned on each call.
     */
    private lateinit var v: View

    private val like_fn = ""
    private val fn_detail = ""

    // The first item uses the full-width layout
    override fun getItemViewType(position: Int): Int {
        // Type 0 maps to list_event_full in onCreateViewHolder, and every other position maps to
        // type 1 and list_event.
        return if (position == 0) {
            0
        } else {
            1
        }
    }

    /**
     * Appends one row per string in al, in order, and an empty al changes nothing. Each string
     * must be a JSON object with every key read below. A non-object string or a missing key
     * throws, and the rows parsed before it stay in slo.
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
            s.display_image = jo.get("display_image").asString
            s.fn_name = jo.get("fn_name").asString
            s.link = jo.get("link").asString
            s.table = jo.get("table").asString
            s.comment = jo.get("comment").asString
            s.uploadKey = jo.get("uploadKey").asString
            s.countdown = jo.get("countdown").asString
            s.location = jo.get("location").asString
            // Start and end day, month and year are kept as strings and are only compared as text
            // in onBindViewHolder.
            s.sDay = jo.get("sdate").asString
            s.sMonth = jo.get("smonth").asString
            s.sYear = jo.get("syear").asString
            s.eDay = jo.get("edate").asString
            s.eMonth = jo.get("emonth").asString
            s.eYear = jo.get("eyear").asString
            s.title_detail = jo.get("title_detail").asString
            slo.add(s)
            // Each row is announced at its new last index right after the add that created it.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is read before clear because it is zero afterwards and would announce an empty
        // removed range.
        val s = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, s)
    }

    /**
     * Looks up every child view once when the holder is made; both row layouts must contain all of
     * these ids, or the cast throws on a null.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var img: ImageView
        var txt_subj: TextView
        var action_share: ImageView
        var txt_date: TextView
        var txt_countdown: TextView
        var txt_date2: TextView
        var txt_month: TextView
        var nottoday: TextView
        var start_in: TextView

        init {
            list = view.findViewById<View>(R.id.list) as LinearLayout
            img = view.findViewById<View>(R.id.img) as ImageView
            txt_subj = view.findViewById<View>(R.id.subject) as TextView
            action_share = view.findViewById<View>(R.id.action_share) as ImageView
            txt_countdown = view.findViewById<View>(R.id.countdown) as TextView
            txt_date = view.findViewById<View>(R.id.date) as TextView
            txt_date2 = view.findViewById<View>(R.id.date2) as TextView
            txt_month = view.findViewById<View>(R.id.month) as TextView
            nottoday = view.findViewById<View>(R.id.nottoday) as TextView
            start_in = view.findViewById<View>(R.id.start_in) as TextView
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // viewType comes from getItemViewType, so only position 0 gets list_event_full.
        if (viewType == 0) {
            v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_event_full, viewGroup, false)
        } else {
            v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_event, viewGroup, false)
        }

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        // start_in shows only on the first row and only when the event is not today. Every other
        // case hides it, so a recycled view does not keep it visible.
        if (position == 0 && !sl.countdown.equals("0")) {
            holder.start_in.visibility = View.VISIBLE
        } else {
            holder.start_in.visibility = View.GONE
        }

        // Glide loads display_image into the row, cropped to fill it, caches both the source and
        // the transformed image on disk, and ties the request to parent_view's lifecycle.
        Glide.with(parent_view)
                .load(sl.display_image)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)

        holder.txt_subj.text = sl.subject

        // A countdown equal to the text "0" means the event is today: the today string replaces
        // the number and nottoday is hidden.
        if (sl.countdown.equals("0")) {
            holder.txt_countdown.text = parent_view.getResources().getString(R.string.today)
            holder.nottoday.visibility = View.GONE
        } else {
            holder.txt_countdown.text = sl.countdown
            holder.nottoday.visibility = View.VISIBLE
        }

        holder.txt_date2.text = sl.sDay
        holder.txt_month.text = sl.sMonth

        // Builds the range label and drops start parts shared with the end. Example: start 5 Jan
        // 2020, end 7 Jan 2020 and countdown 3 give "5 - 7 Jan 2020". Start 30 Jan 2020 and end 2
        // Feb 2020 give "30 Jan - 2 Feb 2020". A countdown of "0" gives the today string followed
        // by " - 7 Jan 2020".
        val text_date = StringBuilder()
        text_date.append(if (sl.countdown.equals("0")) parent_view.getResources().getString(R.string.today) else sl.sDay)
        text_date.append(if (sl.sMonth.equals(sl.eMonth) || sl.countdown.equals("0")) "" else " " + sl.sMonth)
        text_date.append(if (sl.sYear.equals(sl.eYear) || sl.countdown.equals("0")) "" else " " + sl.sYear)
        text_date.append(" - ")
        text_date.append(sl.eDay).append(" ")
        text_date.append(sl.eMonth).append(" ")
        text_date.append(sl.eYear)
        holder.txt_date.text = text_date.toString()

        // Listeners are set again on every bind, so a recycled holder acts on the current item sl
        // and not on an earlier one.
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailActivity::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("fn_name", sl.fn_name)
            intent.putExtra("title", sl.title_detail)
            parent_view.startActivity(intent)
        }

        // Sends the subject and the link as plain text through a system chooser titled Share URL.
        holder.action_share.setOnClickListener {
            val share = Intent(android.content.Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(android.content.Intent.EXTRA_SUBJECT, sl.subject)
            share.putExtra(android.content.Intent.EXTRA_TEXT, sl.link)

            parent_view.startActivity(Intent.createChooser(share, "Share URL"))
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }
}
