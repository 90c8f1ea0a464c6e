/*
 * Shows contacts in a RecyclerView, each row with a round image, a subject and a position line,
 * and opens ContactDetailActivity when a row is tapped. Callers feed JSON strings to addDataArray,
 * which parses each one into a ShowListObject appended to slo and notifies the insert.
 * onBindViewHolder reads slo by adapter position to fill the views and attach the click.
 * clearDataArray removes all rows, e.g. before new results are added.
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
import com.cv.hatyaiwit.app.contact.ContactDetailActivity
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import java.io.Serializable

class ContactListAdapter(private val parent_view: Context) : RecyclerView.Adapter<ContactListAdapter.ViewHolder>() {
    lateinit private var v: View
    /**
     * Assigned an empty ArrayList in init, and mutated only by addDataArray and clearDataArray,
     * which both notify the RecyclerView.
     */
    private var slo: MutableList<ShowListObject>
    private var fn_name = "callDetail"

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list) as LinearLayout
        var img: ImageView = view.findViewById(R.id.img) as CircleImageView
        var subject: TextView = view.findViewById(R.id.subject) as TextView
        /**
         * This is the contact's position text view, not the adapter position passed to
         * onBindViewHolder.
         */
        var position: TextView = view.findViewById(R.id.position) as TextView
    }

    init {
        this.slo = ArrayList()
    }

    fun addDataArray(al: ArrayList<String>) {
        for (a in al) {
            val jsonParser = JsonParser()
            // Each string must be a JSON object with id, subject, position and display_image. Any
            // missing key makes the accessor below throw.
            val jo = jsonParser.parse(a) as JsonObject

            val sl = ShowListObject()
            sl.id = jo.get("id").asInt
            sl.subject = jo.get("subject").asString
            sl.position = jo.get("position").asString
            sl.displayImage = jo.get("display_image").asString
            slo.add(sl)
            // Notifies the index just appended, so 2 new strings on 4 rows notify positions 4 and
            // 5.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The count is captured before clear, since after it the removed range would be 0 items.
        val i = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, i)

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ContactListAdapter.ViewHolder {
        // Inflates list_contact, which must contain the list, img, subject and position ids used
        // by ViewHolder.
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_contact, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ContactListAdapter.ViewHolder, position: Int) {
        val sl = slo[position]

        Glide.with(parent_view)
                .load(sl.displayImage)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)

        holder.subject.text = sl.subject
        holder.position.text = sl.position
        // Each bind sets a new listener on the recycled row, so a tap always opens the row
        // currently shown.
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, ContactDetailActivity::class.java)
            // The id is boxed as a Serializable Integer, not a String as in the category adapter,
            // so the receiver must read it as a Serializable.
            intent.putExtra("id", sl.id as Serializable)
            intent.putExtra("fn_name", fn_name)
            parent_view.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }


}
