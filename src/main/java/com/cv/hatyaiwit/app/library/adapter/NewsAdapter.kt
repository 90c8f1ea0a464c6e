/*
 * Shows news entries in a RecyclerView, built from JSON strings that addDataArray parses into
 * ShowListObject items held in slo. Each row shows the image, the subject twice (in subject and
 * subject2) and the creation date. A tap on the row opens DetailActivity with the entry's id,
 * title_detail and fn_name. The share icon sends the entry's subject and link as plain text
 * through a system chooser. addDataArray and clearDataArray report each change to slo so that row
 * positions stay in step.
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

class NewsAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<NewsAdapter.ViewHolder>() {
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var json: String = ""
    private lateinit var gson: Gson
    private lateinit var v: View

    /**
     * Each string must be a JSON object carrying id, subject, link, display_image, create_date,
     * fn_name and title_detail. A non-object string fails the cast and a missing key fails on
     * access. Items added earlier in the same batch remain in the list.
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
            s.link = o.get("link").asString
            s.display_image = o.get("display_image").asString
            s.create_date = o.get("create_date").asString
            s.fn_name = o.get("fn_name").asString
            s.title_detail = o.get("title_detail").asString

            slo.add(s)
            // The new item's index is the size minus one, for example 4 after the fifth add.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The count is taken before the clear because the removal range must cover the rows the
        // view still shows.
        val size = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_news, viewGroup, false)
        return ViewHolder(v)
    }



    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo.get(position)
        Glide.with(parent_view).load(sl.display_image).centerCrop().crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.img)
        holder.subject.text = sl.subject
        holder.subject2.text = sl.subject
        holder.date.text = sl.create_date

        // Both listeners capture this bind's item, so binding a recycled holder again replaces
        // them with listeners for the new position.
        holder.list.setOnClickListener{
            val intent = Intent(parent_view, DetailActivity::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("title", sl.title_detail)
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }

        holder.act_share.setOnClickListener {
            // ACTION_SEND with type text/plain lets any app that accepts text receive the subject
            // and link. The chooser asks the user every time instead of using a default app.
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_SUBJECT, sl.subject)
            i.putExtra(Intent.EXTRA_TEXT, sl.link)
            parent_view.startActivity(Intent.createChooser(i, "Share URL"))
        }

    }

    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * Looks up each row view once when the holder is created, so binding only sets values. Every
     * id must exist in list_news.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout
        var img: ImageView

        var subject: TextView
        var date: TextView

        var act_share: ImageView

        var subject2: TextView

        init {
            list = view.findViewById(R.id.list)
            img = view.findViewById(R.id.img)
            subject = view.findViewById(R.id.subject)
            date = view.findViewById(R.id.date)

            act_share = view.findViewById(R.id.action_share)

            subject2 = view.findViewById(R.id.subject2)
        }

    }
}
