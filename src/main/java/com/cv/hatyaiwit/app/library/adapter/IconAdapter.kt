/*
 * Turns JSON entries into a list of tappable icons, each of which opens one screen of the app.
 * addDataArray parses each string's subject, display_image and controller into a ShowListObject in
 * slo. clearDataArray removes every row. onBindViewHolder maps the controller string to an Intent,
 * loads the icon with Glide and makes a tap on the row start that Intent from parent_view.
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
import com.cv.hatyaiwit.app.MainActivity
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.aboutus.BoardActivity
import com.cv.hatyaiwit.app.aboutus.InfoActivity
import com.cv.hatyaiwit.app.calendar.CalendarActivity
import com.cv.hatyaiwit.app.citizenGuide.CitizenGuideActivity
import com.cv.hatyaiwit.app.complain.ComplainActivity
import com.cv.hatyaiwit.app.contactus.ContactusActivity
import com.cv.hatyaiwit.app.contactus.FollowContactusActivity
import com.cv.hatyaiwit.app.ebook.EbookActivity
import com.cv.hatyaiwit.app.food.FoodActivity
import com.cv.hatyaiwit.app.gallery.GalleryActivity
import com.cv.hatyaiwit.app.importantPlace.ImportantPlaceActivity
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.cv.hatyaiwit.app.news.NewsActivity
import com.cv.hatyaiwit.app.otop.OtopActivity
import com.cv.hatyaiwit.app.service.ServiceActivity
import com.cv.hatyaiwit.app.travel.TravelActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.util.ArrayList

/**
 * parent_view serves as the Glide context, as the Intent source and as the launcher, so every
 * screen starts from this activity.
 */
class IconAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<IconAdapter.ViewHolder>() {
    private var gson: Gson? = null
    private lateinit var v: View
    private var slo: MutableList<ShowListObject>
    private var json: String

    init {
        this.slo = ArrayList()
        this.json = ""
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById<View>(R.id.list) as LinearLayout
        var img_icon: ImageView = view.findViewById<View>(R.id.img_icon) as ImageView
        var subject: TextView = view.findViewById<View>(R.id.subject) as TextView
    }

    /**
     * Only subject, display_image and controller are read, and the other ShowListObject fields
     * keep their defaults. A missing key throws, and so does a string that is not a JSON object.
     * Entries added before that point stay in the list.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (item in al) {
            val parser = JsonParser()
            val o: JsonObject
            o = parser.parse(item) as JsonObject
            var s = ShowListObject()
            s.subject = o["subject"].asString
            s.display_image = o["display_image"].asString
            s.controller = o["controller"].asString
            slo.add(s)
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The count is read before clear(), so the removal range covers every old row. For
        // example, 8 icons give notifyItemRangeRemoved(0, 8).
        val s: Int = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, s)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_icon, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var s: ShowListObject = slo.get(position)
        // The Intent is rebuilt on every bind and captured by the new listener, which replaces the
        // old one, so a recycled holder always opens the screen of its current item. Matching is
        // exact and case-sensitive: "news" opens NewsActivity with a "cid" extra, but "News" falls
        // through to MainActivity.
        var intent: Intent

        // Unknown or missing controllers fall back to the main screen
        when (s.controller) {
            "aboutus_board" -> intent = Intent(parent_view, BoardActivity::class.java)
            "aboutus_info" -> intent = Intent(parent_view, InfoActivity::class.java)
            "travel" -> intent = Intent(parent_view, TravelActivity::class.java)
            "follow_contactus" -> intent = Intent(parent_view, FollowContactusActivity::class.java)
            "complain" -> intent = Intent(parent_view, ComplainActivity::class.java)
            "contactus" -> intent = Intent(parent_view, ContactusActivity::class.java)
            "gallery" -> intent = Intent(parent_view, GalleryActivity::class.java).putExtra("cid", "")
            "calendar" -> intent = Intent(parent_view, CalendarActivity::class.java)
            "food" -> intent = Intent(parent_view, FoodActivity::class.java)
            "news" -> intent = Intent(parent_view, NewsActivity::class.java).putExtra("cid", "")
            "otop" -> intent = Intent(parent_view, OtopActivity::class.java)
            "ebook" -> intent = Intent(parent_view, EbookActivity::class.java)
            "citizen_guide" -> intent = Intent(parent_view, CitizenGuideActivity::class.java)
            "important_place" -> intent = Intent(parent_view, ImportantPlaceActivity::class.java)
            "service" -> intent = Intent(parent_view, ServiceActivity::class.java)
            else -> intent = Intent(parent_view, MainActivity::class.java)
        }

        // The icon is center-cropped into img_icon, and both the source and the cropped image are
        // kept in Glide's disk cache.
        Glide.with(parent_view).load(s.display_image)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img_icon)

        holder.subject.text = s.subject
        // The listener is set on the whole row layout, so a tap on the image or on the text starts
        // the same Intent.
        holder.list.setOnClickListener(object : View.OnClickListener {
            override
            fun onClick(v: View?) {
                parent_view.startActivity(intent)
            }
        })
    }

    /**
     * The count follows slo directly, so it matches the insert and remove notifications sent by
     * addDataArray and clearDataArray.
     */
    override fun getItemCount(): Int {
        return slo.size
    }
}
