/*
 * Lists complaint records, each row showing subject, date and a status whose text color depends on
 * the status value, and opens a detail screen when a row is tapped. addDataArray parses JSON
 * strings into ShowListObject rows in slo, notifying one insertion per row, and clearDataArray
 * empties them. onBindViewHolder styles each row from its read_status, reply and status fields,
 * then wires a click that hands most of the row's fields to FollowComplainDetail as Intent extras.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.complain.FollowComplainDetail
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class FollowComplainList(private val parent_view: FragmentActivity) : RecyclerView.Adapter<FollowComplainList.ViewHolder>() {
    private var json = ""
    private var gson: Gson? = null
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Every string must be a JSON object holding all seventeen keys read below as primitives; a
     * non-object string, a missing key or a JSON null value throws, and rows added before it stay
     * in slo.
     */
    fun addDataArray(al: ArrayList<String>) {
        var a: String
        var s: ShowListObject

        for (i in al.indices) {
            a = al[i]
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(a) as JsonObject
            s = ShowListObject()
            s.id = jo.get("id").asInt
            s.subject = jo.get("subject").asString
            s.fullname = jo.get("fullname").asString
            s.address = jo.get("address").asString
            s.tel = jo.get("tel").asString
            s.email = jo.get("email").asString
            s.description = jo.get("description").asString
            s.latitude = jo.get("latitude").asString
            s.longitude = jo.get("longitude").asString
            s.create_date = jo.get("create_date").asString
            s.status = jo.get("status").asString
            s.reply = jo.get("reply").asString
            s.read_status = jo.get("read_status").asString
            s.fn_name = jo.get("fn_name").asString
            s.title_detail = jo.get("title_detail").asString
            s.reply_by_admin = jo.get("reply_by_admin").asString
            s.tocontact = jo.get("tocontact").asString
            slo.add(s)
            // size - 1 is the index of the row just appended, so with 4 rows held the new one is
            // reported at 4.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // Taken before clear() because size drops to 0 afterwards; 6 rows give
        // notifyItemRangeRemoved(0, 6).
        val i = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, i)
    }

    /**
     * bg_highlight carries the background that marks an unread reply, and list is the view that
     * receives the row's click.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

        var list: LinearLayout = view.findViewById(R.id.list) as LinearLayout
        var subject: TextView = view.findViewById(R.id.subject) as TextView
        var status: TextView = view.findViewById(R.id.status) as TextView
        var date: TextView = view.findViewById(R.id.date) as TextView
        var bg_highlight: LinearLayout = view.findViewById(R.id.bg_highlight) as LinearLayout
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): FollowComplainList.ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_complain, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        // A reply that has not been read yet is shown bold on a highlighted row
        if (sl.read_status == "0" && sl.reply != "") {
            holder.subject.setTypeface(null, Typeface.BOLD)
            holder.date.setTypeface(null, Typeface.BOLD)
            holder.status.setTypeface(null, Typeface.BOLD)
            holder.bg_highlight.setBackgroundColor(parent_view.resources.getColor(R.color.text_vly_grey))
        } else {
            // Both branches set all three typefaces and the background, since a recycled row may
            // still carry the bold highlight of an earlier item.
            holder.subject.setTypeface(null, Typeface.NORMAL)
            holder.date.setTypeface(null, Typeface.NORMAL)
            holder.status.setTypeface(null, Typeface.NORMAL)
            holder.bg_highlight.setBackgroundColor(Color.TRANSPARENT)
        }
        holder.subject.text = sl.subject
        holder.date.text = sl.create_date
        holder.status.text = sl.status

        // The status text is matched against fixed labels: two give orange (255, 165, 0), one
        // gives green, two give blue, one gives red, and any other value, null included, falls to
        // the defaultText color.
        when (sl.status) {
            "อยู่ระหว่างการอนุมัติเรื่อง" -> holder.status.setTextColor(Color.rgb(255, 165, 0))
            "ดำเนินการเรียบร้อยแล้ว" -> holder.status.setTextColor(Color.rgb(0, 255, 0))
            "รับเรื่องแล้ว" -> holder.status.setTextColor(Color.rgb(0, 0, 255))
            "แจ้งหน่วยงานที่เกี่ยวข้องแล้ว" -> holder.status.setTextColor(Color.rgb(0, 0, 255))
            "ไม่สามารถดำเนินการได้" -> holder.status.setTextColor(Color.rgb(255, 0, 0))
            "กำลังดำเนินการ" -> holder.status.setTextColor(Color.rgb(255, 165, 0))
            else -> holder.status.setTextColor(parent_view.resources.getColor(R.color.defaultText))
        }

        // The listener captures this row's sl, so it opens the item bound here; create_date, reply
        // and read_status are not passed on, and nothing here changes read_status, so the bold
        // highlight stays while this data is held.
        holder.list.setOnClickListener {
            val showComplainList = Intent(parent_view, FollowComplainDetail::class.java)
            showComplainList.putExtra("fn_name", sl.fn_name)
            showComplainList.putExtra("id", sl.id)
            showComplainList.putExtra("title_detail", sl.title_detail)
            showComplainList.putExtra("subject", sl.subject)
            showComplainList.putExtra("fullname", sl.fullname)
            showComplainList.putExtra("address", sl.address)
            showComplainList.putExtra("tel", sl.tel)
            showComplainList.putExtra("email", sl.email)
            showComplainList.putExtra("description", sl.description)
            showComplainList.putExtra("latitude", sl.latitude)
            showComplainList.putExtra("longitude", sl.longitude)
            showComplainList.putExtra("status", sl.status)
            showComplainList.putExtra("reply_by_admin", sl.reply_by_admin)
            showComplainList.putExtra("tocontact", sl.tocontact)
            parent_view.startActivity(showComplainList)
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }
}
