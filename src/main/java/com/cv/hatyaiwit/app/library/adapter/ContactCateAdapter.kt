/*
 * Shows contact categories in a RecyclerView, each row with a round image and a subject, and opens
 * ContactListActivity when a row is tapped. The caller passes raw JSON strings to addDataArray,
 * which parses them into ShowListObject rows appended to slo. onBindViewHolder then reads slo by
 * position. clearDataArray empties the list before a reload.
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
import com.cv.hatyaiwit.app.contact.ContactListActivity
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

class ContactCateAdapter(private val parent_view: Context) : RecyclerView.Adapter<ContactCateAdapter.ViewHolder>() {
    lateinit private var v: View
    /**
     * Rows in display order, read by getItemCount and onBindViewHolder. Change it only through
     * addDataArray or clearDataArray so the RecyclerView is notified.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var fn_name = "callList"

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list) as LinearLayout
        var img: ImageView = view.findViewById(R.id.img) as CircleImageView
        var subject: TextView = view.findViewById(R.id.subject) as TextView
    }

    fun addDataArray(al: ArrayList<String>) {
        for (a in al) {
            val jsonParser = JsonParser()
            // Each string must be a JSON object with id, subject and display_image. A missing key
            // makes get return null and the following access throw.
            val jo = jsonParser.parse(a) as JsonObject
            val s = ShowListObject()
            s.id = jo.get("id").asInt
            s.subject = jo.get("subject").asString
            s.displayImage = jo.get("display_image").asString
            slo.add(s)
            // Sends one insert notice per row, e.g. adding 3 strings to 2 rows notifies positions
            // 2, 3 and 4.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is read before clear, because afterwards it is 0 and the removal range would be
        // empty.
        val i = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, i)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ContactCateAdapter.ViewHolder {
        // Passes attachToRoot false because the RecyclerView attaches the row view itself.
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_contact_cate, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ContactCateAdapter.ViewHolder, position: Int) {
        val sl = slo[position]

        Glide.with(parent_view)
                .load(sl.displayImage)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)

        holder.subject.text = sl.subject

        // The listener captures this bind's row, and rebinding a recycled holder replaces it.
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, ContactListActivity::class.java)
            // The category id is sent as a String under "cid", and "fn_name" is "callList".
            intent.putExtra("cid", sl.id.toString())
            intent.putExtra("fn_name", fn_name)
            parent_view.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }
}
