/*
 * Binds a growing list of items, parsed from JSON strings, into list_travel row views. Each row
 * can open a detail screen, share its link, like it, open comments and toggle a bookmark. Like
 * state is a per-uploadKey boolean in Prefs, and bookmarks are ordered string sets in Prefs under
 * "bookmark_" plus the item's fn_name. A like tap flips the stored flag and updates the icon at
 * once, then sends like_fn and json through HttpService on a background thread. The returned count
 * is written back on the main thread, so like_fn and json must be assigned before callGetSync
 * runs.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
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
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.main.CommentActivity
import com.cv.hatyaiwit.app.main.DetailTravelActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

class TravelAdapter(private val parent_view: FragmentActivity): RecyclerView.Adapter<TravelAdapter.ViewHolder>(){

    /**
     * Backing list for getItemCount and onBindViewHolder; addDataArray appends to it and
     * clearDataArray empties it.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var gson: Gson? = null
    private var v: View? = null
    /**
     * Set by addLove or removeLove just before callGetSync, which passes it to HttpService at
     * construction, so later reassignment does not change a request already built.
     */
    private var like_fn: String = ""
    /**
     * Only rows whose fn_name is in this array get the like and comment blocks.
     */
    private var appTravel: Array<String> =  arrayOf("travelDetail","foodDetail")
    private var json: String = ""

    /**
     * Each string must be a JSON object holding all nine keys read below; a missing key or a
     * non-object throws, and rows added before that point stay in the list.
     */
    fun addDataArray(al: ArrayList<String>) {
        val size = al.size
        for (i in 0..size-1) {
            val a = al[i]
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(a) as JsonObject
            val s = ShowListObject()
            s.id = jo.get("id").asInt
            s.subject = jo.get("subject").asString
            s.display_image = jo.get("display_image").asString
            s.fn_name = jo.get("fn_name").asString
            s.link = jo.get("link").asString
            s.table = jo.get("table").asString
            s.love = jo.get("love").asString
            s.comment = jo.get("comment").asString
            s.uploadKey = jo.get("uploadKey").asString
            slo.add(s)
            // Notifies one insert per row at its final index; with 3 rows already present, the
            // first new row is reported at index 3.
            notifyItemInserted(slo.size-1)
        }
    }

    fun clearDataArray() {
        // Size is captured before clearing because it is 0 afterwards and the removed range would
        // be empty.
        val i = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, i)
    }

    /**
     * Also stores the most recently inflated row view in v.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder
            = ViewHolder(LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.list_travel,viewGroup,false).apply { v = this })

    /**
     * Listeners are reassigned on every bind and close over this position's item, so a recycled
     * holder acts on its current item.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        Glide.with(parent_view).load(sl.display_image)
            .centerCrop().crossFade()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)
        holder.subject.text = sl.subject
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailTravelActivity::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("title", parent_view.applicationContext.resources.getString(R.string.title_travel))
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }
        //Onclick Share
        holder.act_share.setOnClickListener {
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_SUBJECT,sl.subject)
            i.putExtra(Intent.EXTRA_TEXT,sl.link)
            parent_view.startActivity(Intent.createChooser(i,"Share URL"))
        }
        // Multiplying by black and adding black turns every visible pixel black, which resets
        // icons a recycled holder may still show in the red like color.
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.colorFilter = filter
        holder.act_comment.colorFilter = filter
        holder.act_share.colorFilter = filter

        //show action like,comment
        if(appTravel.contains(sl.fn_name)) {
            holder.block_like.visibility = View.VISIBLE
            holder.block_comment.visibility = View.VISIBLE
            holder.txt_count_like.text = sl.love
            holder.txt_count_comment.text = sl.comment
            holder.block_rate.visibility = View.GONE
            //onClick Like
            holder.block_like.setOnClickListener {
                initLove(holder,sl)
            }

            //onClick Comment
            holder.block_comment.setOnClickListener {
                val intent = Intent(parent_view, CommentActivity::class.java)
                intent.putExtra("uploadKey", sl.uploadKey)
                intent.putExtra("tid", sl.id.toString())
                parent_view.startActivity(intent)
            }
            // Default false, so an item never liked on this device shows the plain heart.
            val isLove = Prefs.getBoolean(sl.uploadKey, false)
            if (isLove) {
                setLove(holder)
            } else {
                setNotLove(holder)
            }
        }else{
            // block_rate is hidden in both branches.
            holder.block_like.visibility = View.GONE
            holder.block_comment.visibility = View.GONE
            holder.block_rate.visibility = View.GONE
        }

        //Bookmark
        init_bookmark(holder,sl.id,sl.fn_name)
        holder.bookmark.setOnClickListener {
            val isBooked = this@TravelAdapter.checkBookmark(sl.id,sl.fn_name)
            if(isBooked){ //mark done
                this@TravelAdapter.removeBookmark(holder,sl.id,sl.fn_name)
            }else{
                this@TravelAdapter.addBookmark(holder,sl.id,sl.fn_name)
            }
        }
    }

    private fun init_bookmark(holder: ViewHolder,id:Int?,fn:String?){
        val isBooked = this@TravelAdapter.checkBookmark(id,fn)
        if(isBooked){ //mark done
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
        }else{
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))
        }
    }

    /**
     * For id 15 and fn "foodDetail" this looks for "15" in the set stored at
     * "bookmark_foodDetail"; a null id becomes "null". The empty check returns the same result
     * contains would.
     */
    private fun checkBookmark(id:Int?,fn:String?): Boolean {
        val  bookmark = Prefs.getOrderedStringSet("bookmark_"+fn, this@TravelAdapter.dummySet())
        val bookmark_id = id.toString()
        return if(bookmark.isEmpty()){
            false
        }else{
            bookmark.contains(bookmark_id)
        }
    }

    /**
     * Adds and saves only when the id is absent, and the icon turns active only then; both
     * branches end the same way.
     */
    private fun addBookmark(holder: ViewHolder,id:Int?,fn:String?){
        val  bookmark = Prefs.getOrderedStringSet("bookmark_"+fn, this@TravelAdapter.dummySet())
        val bookmark_id = id.toString()
        if(bookmark.isEmpty()){
            bookmark.add(bookmark_id)
            Prefs.putOrderedStringSet("bookmark_"+fn,bookmark)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
        }else{
            if(!bookmark.contains(bookmark_id)){
                bookmark.add(bookmark_id)
                Prefs.putOrderedStringSet("bookmark_" + fn, bookmark)
                holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
            }
        }
    }

    /**
     * When the set is empty nothing is written and the icon is left unchanged; otherwise the set
     * is saved and the icon made inactive even if the id was not in it.
     */
    private fun removeBookmark(holder: ViewHolder,id:Int?,fn:String?){
        val  bookmark = Prefs.getOrderedStringSet("bookmark_"+fn, this@TravelAdapter.dummySet())
        val bookmark_id = id.toString()
        if(!bookmark.isEmpty()){
            if(bookmark.contains(bookmark_id)){
                val iterator = bookmark.iterator()
                while(iterator.hasNext()){
                    val s = iterator.next()
                    if(s == bookmark_id) iterator.remove()
                }
            }
            Prefs.putOrderedStringSet("bookmark_"+fn,bookmark)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))
        }
    }

    /**
     * A fresh mutable set for each read, so the default is never shared between reads.
     */
    private fun dummySet(): MutableSet<String> {
        return HashSet()
    }

    /**
     * LightingColorFilter multiplies each channel by GRAY (0x88 of 0xFF) and then adds 194,0,0, so
     * red becomes r*136/255+194 clamped to 255, and green and blue shrink to about 53%.
     */
    private fun setLove(holder: ViewHolder){
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.like_active))
        val filter = LightingColorFilter(Color.GRAY, Color.argb(255,194,0,0))
        holder.act_like.colorFilter = filter
    }

    private fun setNotLove(holder: ViewHolder){
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.colorFilter = filter
    }

    /**
     * The stored flag is flipped before the server call, so a second tap reverses it even if the
     * first reply has not arrived.
     */
    private fun initLove(holder: ViewHolder,sl: ShowListObject) :Boolean{
        val isLove = Prefs.getBoolean(sl.uploadKey, false)
        if (isLove) {
            Prefs.putBoolean(sl.uploadKey, false)
            return this@TravelAdapter.removeLove(holder, sl)
        } else {
            Prefs.putBoolean(sl.uploadKey,true)
            return this@TravelAdapter.addLove(holder,sl)
        }
    }

    /**
     * The request body carries only id and table; the icon changes at once, and the count changes
     * only when the reply arrives.
     */
    private fun addLove(holder: ViewHolder,sl: ShowListObject): Boolean{
        like_fn = "addLove"
        val gsobj = GsonObject()
        val gson = Gson()
        gsobj.id = sl.id
        gsobj.table = sl.table
        json = gson.toJson(gsobj)
        callGetSync(holder, sl)
        setLove(holder)
        return true
    }

    private fun removeLove(holder: ViewHolder,sl: ShowListObject): Boolean {
        like_fn = "removeLove"
        val gsobj = GsonObject()
        val gson = Gson()
        gsobj.id = sl.id
        gsobj.table = sl.table
        json = gson.toJson(gsobj)
        callGetSync(holder, sl)
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        // Black multiplies every channel to 0, so each pixel takes the colorTextBlack value.
        val filter = LightingColorFilter(Color.BLACK, parent_view.resources.getColor(R.color.colorTextBlack))
        holder.act_like.colorFilter = filter
        return true
    }

    /**
     * JSONObject's get throws JSONException when "love" is absent, which callGetSync catches.
     */
    internal fun setLoveTxt(holder: ViewHolder,jo: JSONObject){
        holder.txt_count_like.text = jo["love"].toString()
    }

    /**
     * A reply that is JSON with a "love" key has its value kept on the item and shown as the like
     * count on the main thread; any other one (a failed request gives an empty one) leaves both.
     */
    private fun callGetSync(holder: ViewHolder, sl: ShowListObject){
        // like_fn and json are read here on the calling thread, before the background block
        // starts.
        val httpService = HttpService(like_fn,json)
        doAsync {
            val result = httpService.execute()
            uiThread {
                try {
                    val jo = JSONObject(result)
                    // Kept on the item so that a later rebind shows the server's count rather than
                    // the one from load time.
                    sl.love = jo["love"].toString()
                    setLoveTxt(holder,jo)
                } catch (e: JSONException) {
                }
            }
        }
    }

    override fun getItemCount(): Int = slo.size

    /**
     * like_count and txt_count_like look up the same id and refer to one TextView; comment_count
     * and txt_count_comment do the same.
     */
    inner class ViewHolder(var view: View): RecyclerView.ViewHolder(view){
        var list = view.findViewById(R.id.list) as LinearLayout
        var img = view.findViewById(R.id.img) as ImageView
        var subject = view.findViewById(R.id.subject) as TextView
        var act_like = view.findViewById(R.id.action_like) as ImageView
        var act_comment = view.findViewById(R.id.action_comment) as ImageView
        var act_share = view.findViewById(R.id.action_share) as ImageView
        var bookmark = view.findViewById(R.id.bookmark) as ImageView
        var like_count = view.findViewById(R.id.like_count) as TextView
        var comment_count = view.findViewById(R.id.comment_count) as TextView

        var block_like = view.findViewById(R.id.block_like) as LinearLayout
        var block_comment = view.findViewById(R.id.block_comment) as LinearLayout
        var txt_count_like = view.findViewById(R.id.like_count) as TextView
        var txt_count_comment = view.findViewById(R.id.comment_count) as TextView
        var block_rate = view.findViewById(R.id.block_rate) as LinearLayout
    }
}
