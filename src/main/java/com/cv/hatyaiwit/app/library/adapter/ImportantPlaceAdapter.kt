/*
 * Feeds a RecyclerView with place entries that arrive as JSON strings. addDataArray parses each
 * string into a ShowListObject and appends it to slo, clearDataArray empties slo, and the binding
 * methods show each entry's image and subject. slo is the only source for getItemCount and
 * onBindViewHolder, so each change to it is followed by a matching notify call. Tapping a row
 * opens DetailActivity with the entry's id, its fn_name and a fixed title.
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

class ImportantPlaceAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<ImportantPlaceAdapter.ViewHolder>() {
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var json: String = ""
    private lateinit var gson: Gson
   private lateinit var v: View


    /**
     * Appends items in input order. Each string must be a JSON object with id, subject,
     * display_image and fn_name. A non-object string fails the cast, and a missing key fails when
     * it is read. Either failure stops the loop partway, and items already added stay in the list.
     */
    fun addDataArray(al: ArrayList<String>) {
        val count = al.size
        for (i in 0 until count) {
            val item = al.get(i)

            // Parse each JSON string into a list item
            val parser = JsonParser()
            val o = parser.parse(item) as JsonObject
            var s: ShowListObject = ShowListObject()
            s.id = o.get("id").asInt
            s.subject = o.get("subject").asString
            s.display_image = o.get("display_image").asString
            s.fn_name = o.get("fn_name").asString

            slo.add(s)
            // Notifies once per item at the new last index, so rows already shown are not rebound.
            // For example, adding two items to a list of three inserts at positions 3 and 4.
            notifyItemInserted(slo.size - 1)
        }
    }
    fun clearDataArray() {
        // The size is read before the clear because the list is empty afterwards. Reporting the
        // old range, for example 0 and 5 for five items, keeps the view in step with slo.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_normal, viewGroup, false)
        return ViewHolder(v)
    }



    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo.get(position)
        // Glide ties the load to the activity's lifecycle, and DiskCacheStrategy.ALL caches both
        // the source image and the resized one.
        Glide.with(parent_view).load(sl.display_image).centerCrop().crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img)
        holder.subject.text = sl.subject

        // The listener captures sl from this bind. When the holder is recycled, binding again
        // replaces the listener, so a tap always uses the item bound last.
        holder.list.setOnClickListener{


            val intent = Intent(parent_view, DetailActivity::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("title", "รายละเอียดสถานที่สำคัญ")
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }

    }

    override fun getItemCount(): Int {
        return slo.size
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var img: ImageView
        var subject: TextView

        init {
            list = view.findViewById(R.id.list)
            img = view.findViewById(R.id.img)
            subject = view.findViewById(R.id.subject)

        }

    }
}
