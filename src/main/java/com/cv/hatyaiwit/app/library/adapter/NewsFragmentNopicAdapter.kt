/*
 * Shows a list of news items that arrive as JSON strings, each row with an image and a subject.
 * Rows are appended through addDataArray and emptied by clearDataArray, and onBindViewHolder reads
 * the shared slo list by position. Tapping a row opens EventsActivity when the item's fn_name is
 * "activityDetail"; otherwise it opens DetailActivity with the id, title and fn_name. Only the
 * last row shows a "more" link, which opens NewsActivity for that item's cid.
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
import com.cv.hatyaiwit.app.main.DetailActivity
import com.cv.hatyaiwit.app.news.NewsActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class NewsFragmentNopicAdapter(private val parent_view: Context,private var fn_name:String="newsDetail") : RecyclerView.Adapter<NewsFragmentNopicAdapter.ViewHolder>() {
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var gson = Gson()
    private var json = ""


    private var fn_detail=""

    /**
     * Each string must parse to a JSON object holding every key read below, or the cast or the get
     * call throws; items parsed before the failing one stay in the list.
     */
    fun addDataArray(al: ArrayList<String>) {
        val n = al.size
        for (i in 0 until n) {
            val a = al[i]
            val jsonParser = JsonParser()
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
            // Notifies per item so each row is inserted at its own index, e.g. with 3 rows already
            // present the next one is reported at index 3.
            notifyItemInserted(slo.size - 1)

        }
    }

    /**
     * The size is read before clear() empties the list, so with 5 rows RecyclerView is told
     * positions 0 to 4 were removed.
     */
    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun getItemCount(): Int = slo.size


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_fragment_news_nopic, viewGroup, false)
        return ViewHolder(v)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        // Glide fetches display_image into the row's image view, cropped to fill and cached on
        // disk.
        Glide.with(parent_view).load(sl.display_image).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img)
        holder.subject.text = sl.subject

        // Both branches set a listener, so a recycled holder never keeps the click target of the
        // item it showed before.
        if(sl.fn_name=="activityDetail"){
            holder.list.setOnClickListener {
                val intent = Intent(parent_view, EventsActivity::class.java)
                parent_view.startActivity(intent)
            }
        }else{
            holder.list.setOnClickListener {
                val intent = Intent(parent_view, DetailActivity::class.java)
                intent.putExtra("id", sl.id)
                intent.putExtra("title", sl.title_detail)
                intent.putExtra("fn_name",sl.fn_name)

                parent_view.startActivity(intent)
            }
        }

        // Only the last position shows the "more" block, e.g. with 4 rows only position 3. The
        // else branch hides it again on recycled holders, and the link uses the last item's cid.
        val lastItem = slo.size - 1
        if (position == lastItem) {
            holder.moreVisible.visibility=View.VISIBLE
            holder.more.setOnClickListener {
                val intent=Intent(parent_view, NewsActivity::class.java)
                intent.putExtra("cid",sl.cid)
                parent_view.startActivity(intent)
            }

        }else{
            holder.moreVisible.visibility=View.GONE
        }


    }


    /**
     * Views are looked up once per inflated row; list_fragment_news_nopic must contain all five
     * ids.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list) as LinearLayout
        var img: ImageView = view.findViewById(R.id.img) as ImageView
        var subject: TextView = view.findViewById(R.id.subject) as TextView
        var moreVisible:LinearLayout= view.findViewById(R.id.moreVisible) as LinearLayout
        var more: TextView= view.findViewById(R.id.more) as TextView
    }

}
