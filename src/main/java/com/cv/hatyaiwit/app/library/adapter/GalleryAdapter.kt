/*
 * Shows a list of items, each parsed from a JSON string, as cards with an image, subject, share
 * button and like button. Items are appended through addDataArray into slo, and onBindViewHolder
 * fills each recycled ViewHolder and sets click handlers that open DetailTravelActivity, open a
 * share chooser, or toggle the like. Each item's like flag is stored in Prefs under its uploadKey.
 * Toggling flips that flag, redraws the icon and sends the item's id and table to HttpService, and
 * the reply sets the like count on the UI thread. The request name and body pass through the
 * fields like_fn and json, so they must be set before callGetSync runs.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.support.v4.app.FragmentActivity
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
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.main.DetailTravelActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import java.io.Serializable

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

class GalleryAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {
    private var gson: Gson? = null
    private lateinit var v: View
    /**
     * Adapter positions index directly into this list, so each change to it is paired with a
     * matching notify call.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var appTravel = arrayOf("travelDetail", "foodDetail")
    /**
     * Holds the request name that HttpService gets on the next callGetSync; addLove and removeLove
     * set it just before that call.
     */
    private var like_fn = ""
    private var json = ""
    /**
     * Overwritten on every bind, so it only holds the title of the item bound most recently.
     */
    private var piccontent = ""

    /**
     * Each string must be a JSON object with all nine keys; a missing key makes get return null,
     * and the asInt or asString call on it then throws. Items are appended one at a time, so with
     * 3 items already present, two new ones are reported as inserted at positions 3 and 4.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (i in al.indices) {
            val a = al[i]
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(a) as JsonObject
            val s = ShowListObject()
            s.id = jo.get("id").asInt
            s.subject = jo.get("subject").asString
            s.table = jo.get("table").asString
            s.display_image = jo.get("display_image").asString
            s.fn_name = jo.get("fn_name").asString
            s.love = jo.get("love").asString
            s.link = jo.get("link").asString
            s.cate_name = jo.get("cate_name").asString
            s.uploadKey = jo.get("uploadKey").asString
            this.slo.add(s)
            notifyItemInserted(this.slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The size is read before clear(), because afterwards it is 0 and the removed range would
        // be empty.
        val i = this.slo.size
        this.slo.clear()
        notifyItemRangeRemoved(0, i)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        this.v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_travel, viewGroup, false)
        return ViewHolder(this.v)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = this.slo[position]

        Glide.with(this.parent_view)
                .load(sl.display_image)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)
        holder.subject.text = sl.subject
        // For "fiveSideDetail" items the category name becomes the detail title, and cate_name!!
        // throws if it is null; all other items get a fixed title string.
        if (sl.fn_name== "fiveSideDetail") {
            piccontent = sl.cate_name!!
        } else {
            piccontent = "ภาพกิจกรรม"
        }
        // Copying into a local lets the click listener keep this item's title, not whatever a
        // later bind writes into the shared field.
        val title = piccontent

        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailTravelActivity::class.java)
            // The detail screen receives the item's id, the title chosen above and fn_name.
            intent.putExtra("id", sl.id as Serializable?)
            intent.putExtra("title", title)
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }

        holder.act_share.setOnClickListener {
            val i = Intent(android.content.Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, sl.subject)
            i.putExtra(android.content.Intent.EXTRA_TEXT, sl.link)
            parent_view.startActivity(Intent.createChooser(i, "Share URL"))
        }

        // The filters are reset on every bind because holders are reused and may still carry
        // another item's colouring.
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.colorFilter = filter
        holder.act_comment.colorFilter = filter
        holder.act_share.colorFilter = filter

        // All three blocks are hidden for every item, whatever its fn_name.
        holder.block_like.setVisibility(View.GONE)
        holder.block_comment.setVisibility(View.GONE)
        holder.block_rate.setVisibility(View.GONE)
        holder.txt_count_like.text = sl.love
        holder.txt_count_comment.text = sl.comment
        if (sl.fn_name == "fiveSideDetail") {
            holder.block_like.setVisibility(View.GONE)
        }

        holder.block_like.setOnClickListener {
            initLove(holder, sl)
        }

        // The flag defaults to false, so an item that was never toggled shows as not liked; either
        // branch fully overwrites the icon left by the previous item.
        val inLove = Prefs.getBoolean(sl.uploadKey, false)

        if (inLove) {
            setLove(holder)
        } else {
            setNotLove(holder)
        }
    }

    private fun setLove(holder: ViewHolder) {
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.like_active))
        // The filter multiplies the icon's colours by gray and adds a solid red, which tints the
        // active icon.
        val filter = LightingColorFilter(Color.GRAY, Color.argb(255, 194, 0, 0))
        holder.act_like.colorFilter = filter
    }

    private fun setNotLove(holder: ViewHolder) {
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.colorFilter = filter
    }

    /**
     * The stored flag is flipped before the request is sent, so it changes even when the request
     * fails. Both branches return true.
     */
    private fun initLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        val inLove = Prefs.getBoolean(sl.uploadKey, false)
        return if (inLove) {
            Prefs.putBoolean(sl.uploadKey, false)
            removeLove(holder, sl)
        } else {
            Prefs.putBoolean(sl.uploadKey, true)
            addLove(holder, sl)
        }
    }

    private fun addLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        // like_fn and json are set before callGetSync, because it reads both fields at the moment
        // it is called.
        this.like_fn = "addLove"
        val gson_obj = GsonObject()
        val gson = Gson()
        gson_obj.id = sl.id
        gson_obj.table = sl.table
        json = gson.toJson(gson_obj)
        callGetSync(holder)
        setLove(holder)
        return true
    }

    private fun removeLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        this.like_fn = "removeLove"
        val gson_obj = GsonObject()
        val gson = Gson()
        gson_obj.id = sl.id
        gson_obj.table = sl.table
        json = gson.toJson(gson_obj)
        callGetSync(holder)
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        // Unlike setNotLove, the colour added here comes from the colorTextBlack resource, not
        // Color.BLACK.
        val filter = LightingColorFilter(Color.BLACK,
                parent_view.resources.getColor(R.color.colorTextBlack))
        holder.act_like.colorFilter = filter
        return true
    }

    @Throws(JSONException::class)
    internal fun setLoveTxt(holder: ViewHolder, jo: JSONObject) {
        holder.txt_count_like.text = jo.get("love").toString()
    }

    /**
     * Runs the request off the main thread, then parses on the UI thread. A reply that is a JSON
     * object with a "love" key sets the count; any other one (a failed request gives an empty one)
     * changes nothing.
     */
    private fun callGetSync(holder: ViewHolder) {
        Log.e("aabbccdd", json)
        // HttpService is built from the field values current at this call, before doAsync starts,
        // so a later toggle that rewrites like_fn or json does not alter this request.
        val httpService = HttpService(this.like_fn, json)
        doAsync {
            val result = httpService.execute()
            uiThread {
                try {
                    val jo = JSONObject(result)
                    setLoveTxt(holder, jo)
                } catch (e: JSONException) {
                }
            }
        }
    }

    /**
     * Counts only the parsed items in slo.
     */
    override fun getItemCount(): Int {
        return this.slo.size
    }

    /**
     * Views are looked up once per inflated layout. Every id must exist in list_travel, or
     * assigning the missing view to a non-null property fails.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
        var act_like: ImageView = view.findViewById(R.id.action_like)
        var act_comment: ImageView = view.findViewById(R.id.action_comment)
        var act_share: ImageView = view.findViewById(R.id.action_share)
        var bookmark: ImageView = view.findViewById(R.id.bookmark)
        var block_like: LinearLayout = view.findViewById(R.id.block_like)
        var block_comment: LinearLayout = view.findViewById(R.id.block_comment)
        var txt_count_like: TextView = view.findViewById(R.id.like_count)
        var txt_count_comment: TextView = view.findViewById(R.id.comment_count)
        var block_rate: LinearLayout = view.findViewById(R.id.block_rate)
    }
}
