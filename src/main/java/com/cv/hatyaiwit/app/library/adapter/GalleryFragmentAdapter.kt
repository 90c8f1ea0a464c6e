/*
 * Shows gallery and video cards in a RecyclerView, built from JSON strings. addDataArray parses
 * each string into a ShowListObject, appends it to slo and notifies the adapter. clearDataArray
 * empties slo and tells the adapter how many rows went away. onBindViewHolder reads slo by
 * position to load the image, set the subject and attach click listeners. Video items open their
 * link through ACTION_VIEW, and other items open DetailActivity. Only the final row shows a "more"
 * row, which opens VideoActivity or GalleryActivity.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.CardView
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
import com.cv.hatyaiwit.app.gallery.GalleryActivity
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.cv.hatyaiwit.app.main.DetailActivity
import com.cv.hatyaiwit.app.video.VideoActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.ArrayList

/**
 * parent_view is used both as the Glide context and to start every activity, so it must be a
 * Context that can launch activities.
 */
class GalleryFragmentAdapter(private val parent_view: Context, private var fn_name: String = "newsDetail") :
        RecyclerView.Adapter<GalleryFragmentAdapter.ViewHolder>() {
    private lateinit var v: View
    private var slo: MutableList<ShowListObject>
    private var gson: Gson
    private var json: String
    private var fn_detail: String = ""

    init {
        this.slo = ArrayList()
        this.gson = Gson()
        this.json = ""
    }

    /**
     * The views are looked up once for each holder and reused on every rebind. Each cast needs the
     * view with that id in list_fragment_gallery to be of that type, or construction throws
     * ClassCastException.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: CardView = view.findViewById<View>(R.id.list) as CardView
        var img: ImageView = view.findViewById<View>(R.id.img) as ImageView
        var subject: TextView = view.findViewById<View>(R.id.subject) as TextView
        var moreVisible = view.findViewById<View>(R.id.moreVisible) as LinearLayout
        var more = view.findViewById<View>(R.id.more) as TextView
    }

    /**
     * Each string must be a JSON object that has all nine keys. If a key is missing, o[...]
     * returns null and asInt or asString throws. Items parsed before the failing one stay added
     * and stay notified.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (item in al) {
            val parser = JsonParser()
            val o: JsonObject
            o = parser.parse(item) as JsonObject
            var s = ShowListObject()
            s.id = o["id"].asInt
            s.subject = o["subject"].asString
            s.description = o["description"].asString
            s.display_image = o["display_image"].asString
            s.fn_name = o["fn_name"].asString
            s.link = o["link"].asString
            s.table = o["table"].asString
            s.uploadKey = o["uploadKey"].asString
            s.title_detail = o["title_detail"].asString
            slo.add(s)
            // Notifying inside the loop gives each item its own index. For example, with 3
            // existing items, adding 2 notifies position 3 and then position 4.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is captured before clear() because it reads 0 afterwards. With 5 items this
        // sends notifyItemRangeRemoved(0, 5).
        val s: Int = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, s)
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_fragment_gallery, viewGroup, false)
        return ViewHolder(v)
    }

    /**
     * The item is read by position when binding, so slo must not change between a notify call and
     * the bind that follows it.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var s: ShowListObject = slo.get(position)

        // With DiskCacheStrategy.ALL, Glide caches both the downloaded source and the
        // center-cropped result, so scrolling back reuses them.
        Glide.with(parent_view).load(s.display_image)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)

        holder.subject.text = s.subject
        if (s.fn_name.equals("videoDetail")) {
            // Video items keep their link in the description and open it externally
            holder.list.setOnClickListener(object : View.OnClickListener {
                override
                fun onClick(v: View?) {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(s.description))
                    parent_view.startActivity(i)
                }
            })
        } else {
            holder.list.setOnClickListener(object : View.OnClickListener {
                override
                fun onClick(v: View?) {
                    // The extras carry the item's numeric id, its title_detail and its fn_name, so
                    // DetailActivity can tell which kind of detail to load.
                    val detailView = Intent(parent_view, DetailActivity::class.java)
                    detailView.putExtra("id", s.id)
                    detailView.putExtra("title", s.title_detail)
                    detailView.putExtra("fn_name", s.fn_name)
                    parent_view.startActivity(detailView)
                }
            })
        }
        // Only the last item shows the "more" link
        val lastItem = slo.size - 1
        // The else branch must reset the row to GONE because holders are recycled. Otherwise a
        // holder last bound at the final position would keep showing "more". With 4 items,
        // lastItem is 3, and only position 3 shows it.
        if (position == lastItem) {
            holder.moreVisible.visibility = View.VISIBLE
            // The target of "more" depends on the fn_name of the final item alone.
            if (s.fn_name.equals("videoDetail")) {
                holder.more.setOnClickListener(object : View.OnClickListener {
                    override
                    fun onClick(v: View?) {
                        val videoView = Intent(parent_view, VideoActivity::class.java)
                        parent_view.startActivity(videoView)
                    }
                })
            } else {
                holder.more.setOnClickListener(object : View.OnClickListener {
                    override
                    fun onClick(v: View?) {
                        val galleryView = Intent(parent_view, GalleryActivity::class.java)
                        galleryView.putExtra("cid", "")
                        parent_view.startActivity(galleryView)
                    }
                })
            }
        } else {
            holder.moreVisible.visibility = View.GONE
        }
    }
}
