/*
 * Shows news rows with an image, subject, creation date and a bookmark toggle, with rows filled by
 * addDataArray and emptied by clearDataArray. Bookmarks are kept through Prefs as an ordered
 * string set of ids stored under "bookmark_" plus the item's fn_name, so each fn_name has its own
 * set. Binding reads that set to pick the icon. A click reads it again to choose between adding
 * and removing, and the add or remove writes the set back and changes the icon. Tapping the row
 * itself opens DetailActivity with the item's id and fn_name.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.util.Log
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
import com.pixplicity.easyprefs.library.Prefs

class NewsListAdapter(private val parent_view: Context) : RecyclerView.Adapter<NewsListAdapter.ViewHolder>() {
    private var gson: Gson? = null
    private var slo: MutableList<ShowListObject> = ArrayList()

    private var like_fn=""
    private var fn_name="newsDetail"


    private lateinit var v: View
    private var json = ""

    /**
     * Each string must be a JSON object with every key read below, or parsing throws partway,
     * leaving earlier items added. Each insert is notified at its own new index.
     */
    fun addDataArray(al: ArrayList<String>) {
        val n = al.size
        for (i in 0 until n) {
            val a = al[i]
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(a) as JsonObject

            val s = ShowListObject()
            s.id = jo.get("id").asInt
            s.hits = jo.get("hits").asString
            s.subject = jo.get("subject").asString
            s.description = jo.get("description").asString
            s.displayImage = jo.get("display_image").asString
            s.fn_name = jo.get("fn_name").asString
            s.link = jo.get("link").asString
            s.table = jo.get("table").asString
            s.love = jo.get("love").asString
            s.comment = jo.get("comment").asString
            s.uploadKey = jo.get("uploadKey").asString
            s.create_date = jo.get("create_date").asString
            Log.e("img", s.displayImage)

            slo.add(s)
            notifyItemInserted(slo.size - 1)

        }
    }

    /**
     * Size is captured before clear(), so with 5 rows positions 0 to 4 are reported removed.
     */
    fun clearDataArray() {
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_news_showlist, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        Glide.with(parent_view).load(sl.displayImage).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img)
        holder.subject.text = sl.subject

        // onclick
        holder.list.setOnClickListener {
            // The lambda captures this bind's item, so a recycled holder opens whatever item it
            // was last bound to.
            val intent = Intent(parent_view, DetailActivity::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("fn_name", sl.fn_name)

            parent_view.startActivity(intent)
        }

        holder.create_date.text = sl.create_date

        // check bookmark
        init_bookmark(holder, sl.id, sl.fn_name)

        // The state is read from Prefs at click time rather than reused from bind, so the toggle
        // follows what is stored now.
        holder.bookmark.setOnClickListener {
            var isBooked = checkBookmark(sl.id, sl.fn_name)
            if (isBooked) {
                removeBookmark(holder, sl.id, sl.fn_name)
            } else {
                addBookmark(holder, sl.id, sl.fn_name)

            }

        }

    }


    /**
     * Sets the icon from stored state on every bind, since a recycled holder may still show the
     * previous item's icon.
     */
    private fun init_bookmark(holder: ViewHolder, id: Int?, fn: String?) {
        var isBooked = checkBookmark(id, fn)
        if (isBooked) {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
        } else {
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))
        }
    }

    /**
     * Looks for the id's string form in the set for this fn, e.g. id 42 with fn "newsDetail"
     * checks key "bookmark_newsDetail" for "42". A null id becomes "null", and an empty set gives
     * false.
     */
    private fun checkBookmark(id: Int?, fn: String?): Boolean {
        var isBooked = false
        val list = Prefs.getOrderedStringSet("bookmark_" + fn, dummySet())
        val bookmark_id = id.toString()
        val size = list.size
        if (size != 0) {
            if (list.contains(bookmark_id)) {
                isBooked = true
            }
        }
        return isBooked
    }

    /**
     * Both branches add the id only when it is absent, then save and show the active icon. If it
     * is already present, nothing is written and the icon is left as it is.
     */
    private fun addBookmark(holder: ViewHolder, id: Int?, fn: String?) {
        val list = Prefs.getOrderedStringSet("bookmark_" + fn, dummySet())
        var bookmark_id = id.toString()

        val size = list.size
        if (size == 0) {
            list.add(bookmark_id)
            Prefs.putOrderedStringSet("bookmark_" + fn, list)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
        } else {
            if (!list.contains(bookmark_id)) {
                list.add(bookmark_id)
                Prefs.putOrderedStringSet("bookmark_" + fn, list)
                holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
            }
        }

    }

    /**
     * Removes every entry equal to the id through the iterator. It saves and shows the inactive
     * icon whenever the set is non-empty, even if the id was not in it. With an empty set, nothing
     * is saved or changed.
     */
    private fun removeBookmark(holder: ViewHolder, id: Int?, fn: String?) {
        val list = Prefs.getOrderedStringSet("bookmark_" + fn, dummySet())
        var bookmark_id = id.toString()


        val size = list.size
        if (size != 0) {
            if (list.contains(bookmark_id)) {
                val iterator = list.iterator()
                while (iterator.hasNext()) {
                    val i = iterator.next()
                    if (i == bookmark_id) {
                        iterator.remove()
                    }
                }
            }
            Prefs.putOrderedStringSet("bookmark_" + fn, list)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))
        }
    }

    /**
     * Default for a key never written, so the first read for a new fn yields an empty set.
     */
    private fun dummySet(): Set<String> {
        return HashSet()
    }

    override fun getItemCount(): Int = slo.size


    /**
     * Views are looked up once per inflated row; list_news_showlist must contain all six ids.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById<LinearLayout>(R.id.list) as LinearLayout
        var img: ImageView = view.findViewById(R.id.img) as ImageView
        var subject: TextView = view.findViewById(R.id.subject) as TextView
        var act_share: ImageView = view.findViewById(R.id.action_share) as ImageView
        var bookmark: ImageView = view.findViewById(R.id.action_bookmark) as ImageView
        var create_date: TextView = view.findViewById(R.id.create_date) as TextView

    }

}
