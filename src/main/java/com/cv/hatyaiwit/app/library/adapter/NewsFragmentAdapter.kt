/*
 * Lists entries built from JSON strings in a RecyclerView, hosted by a Context instead of an
 * activity. addDataArray fills slo with each entry's id, subject, image, fn_name, link, table,
 * uploadKey and title_detail. Binding shows the image and subject and toggles the imgVisi view by
 * the entry's fn_name. A tap opens DetailActivity with the entry's id, title_detail and fn_name.
 * Changes to slo are reported item by item or as one removed range, so getItemCount and the view
 * agree.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Context
import android.content.Intent
import android.support.constraint.ConstraintLayout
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

/**
 * parent_view serves both as Glide's load context and as the context that starts DetailActivity.
 */
class NewsFragmentAdapter(private val parent_view: Context, private var fn_name: String = "newsDetail") : RecyclerView.Adapter<NewsFragmentAdapter.ViewHolder>() {
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var json: String = ""
    private var gson: Gson = Gson()
    private var fn_detail: String = ""
    private lateinit var v: View

    /**
     * Every string must be a JSON object with all eight keys read below. A non-object string fails
     * the cast and a missing key fails on access. Either failure ends the batch partway and keeps
     * the items added so far.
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
            s.link = o.get("link").asString
            s.table = o.get("table").asString
            s.uploadKey = o.get("uploadKey").asString
            s.title_detail = o.get("title_detail").asString

            slo.add(s)
            // Reports one insertion at the new last index, for example index 2 when the third item
            // is added.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is taken before the clear so the removal covers every row that was shown.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }


    override fun getItemCount(): Int {
        return slo.size
    }


    /**
     * Holds the views of one list_fragment_news row, found once when the holder is made.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var img: ImageView
        var subject: TextView
        var imgVisi : ConstraintLayout


        init {
            list = view.findViewById(R.id.list)
            img = view.findViewById(R.id.img)
            subject = view.findViewById(R.id.subject)
            imgVisi= view.findViewById(R.id.imgVisi)
        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_fragment_news, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo.get(position)
        Glide.with(parent_view).load(sl.display_image).centerCrop().crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img)
        holder.subject.text = sl.subject
        // The listener captures this bind's entry, so a reused holder opens the detail for its
        // current row.
        holder.list.setOnClickListener{


            val intent = Intent(parent_view, DetailActivity::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("title", sl.title_detail)
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }
        // The check uses the entry's own fn_name. "newsDetail" hides imgVisi, and any other value
        // shows it. Both branches set the visibility because holders are reused, and a GONE left
        // by an earlier row would otherwise carry over.
        if(sl.fn_name == "newsDetail"){holder.imgVisi.visibility = View.GONE}
        else{holder.imgVisi.visibility = View.VISIBLE}

    }
}
