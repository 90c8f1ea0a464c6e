/*
 * Shows OTOP entries in a RecyclerView. addDataArray turns JSON strings into ShowListObject items,
 * and onBindViewHolder fills each row with an image, subject and like and comment counts, and
 * wires taps to the detail, comment, share, like and bookmark actions. Like state is a Prefs
 * boolean keyed by the item's uploadKey. Bookmarks are a Prefs string set of ids under "bookmark_"
 * plus fn_name. A like tap flips the boolean and sends the item's id and table to HttpService on a
 * background thread, then shows the returned count on the UI thread.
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

class OtopAdapter (private val parent_view:FragmentActivity): RecyclerView.Adapter<OtopAdapter.ViewHolder>()  {
    private lateinit var v: View
    /**
     * Backing list for the adapter: positions index into it and its size is the item count.
     */
    private var slo: MutableList<ShowListObject> = mutableListOf()
    private var gson: Gson? = null

    //loving
    private var json: String = ""
    /**
     * The function name and body for the next HttpService request. addLove and removeLove
     * overwrite both just before callGetSync reads them, so they always describe the latest like
     * tap.
     */
    private var like_fn: String = ""
    //loving

    fun addDataArray(al: ArrayList<String>){
        // Each string must parse as a JSON object holding all nine keys. If a key is missing,
        // Gson's get returns null and the following asInt or asString call throws, which stops the
        // loop. Each item is announced at its new last index: with 3 items, the next one is
        // inserted at position 3.
        for (a in al){
            val jsonParser = JsonParser()
            val jo :JsonObject = jsonParser.parse(a) as JsonObject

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
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray(){
        // The size is read before clear(), because afterwards it is 0 and the removed range would
        // be empty.
        val i = slo.size
        slo.clear()
        this.notifyItemRangeRemoved(0,i)
    }
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): OtopAdapter.ViewHolder {
        // v keeps only the most recently inflated row view.
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_travel, viewGroup, false)
        return  ViewHolder(v)
    }

    override fun onBindViewHolder(holder: OtopAdapter.ViewHolder, position: Int) {
        // Every listener below is set again on each bind, so a recycled holder acts on the item
        // now bound and not on its earlier one.
        val sl = slo[position]

        Glide.with(parent_view)
                .load(sl.display_image)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)
        holder.subject.text = sl.subject
        holder.list.setOnClickListener {
            val intent = Intent(parent_view, DetailTravelActivity::class.java)
            intent.putExtra("id", sl.id)
            intent.putExtra("title", parent_view.applicationContext.resources.getString(R.string.title_otop))
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }

        holder.act_share.setOnClickListener { view ->
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_SUBJECT, sl.subject)
            i.putExtra(Intent.EXTRA_TEXT, sl.link)
            parent_view.startActivity(Intent.createChooser(i, "Share URL"))
        }

        // Resets all three action icons to a black tint. The like icon's tint is replaced again
        // further down by setLove or setNotLove.
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.colorFilter = filter
        holder.act_comment.colorFilter = filter
        holder.act_share.colorFilter = filter

        holder.block_like.visibility = View.VISIBLE
        holder.block_comment.visibility = View.VISIBLE
        holder.txt_count_like.text = sl.love
        holder.txt_count_comment.text = sl.comment


        // OTOP rows never show the rating block.
        holder.block_rate.visibility = View.GONE

        holder.block_like.setOnClickListener {
            initLove(holder,sl)
        }

        holder.block_comment.setOnClickListener {
            val intent = Intent(parent_view, CommentActivity::class.java)
            intent.putExtra("uploadKey", sl.uploadKey)
            intent.putExtra("tid", sl.id.toString())
            intent.putExtra("title_name", parent_view.applicationContext.resources.getString(R.string.title_otop))
            parent_view.startActivity(intent)
        }

        // The like state is read from Prefs (default false) on each bind, so it survives recycling
        // and restarts.
        val isLove = Prefs.getBoolean(sl.uploadKey, false)
        if (isLove){
            setLove(holder)
        }else{
            setNotLove(holder)
        }

        //bookmark
        init_bookmark(holder,sl.id, sl.fn_name)
        // Bookmark state is read again from Prefs at tap time rather than taken from the icon, so
        // the toggle follows the stored set.
        holder.bookmark.setOnClickListener {
            val isBooked = checkBookmark(sl.id, sl.fn_name)
            if (isBooked){
                removeBookmark(holder, sl.id, sl.fn_name)
            }else{
                addBookmark(holder,sl.id, sl.fn_name)
            }
        }
        //bookmark
    }
    /**
     * Sets the bookmark icon to match the stored set, so a recycled holder does not keep the
     * previous item's icon.
     */
    private fun init_bookmark(holder: ViewHolder, id: Int?, fn: String?) {
        val isBooked = checkBookmark(id, fn)
        if(isBooked){
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
        }else{
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))
        }
    }

    private fun checkBookmark(id: Int?, fn: String?): Boolean {
        val set: MutableSet<String>
        // The key is built by string templates, so a null fn gives "bookmark_null" and a null id
        // is looked up as "null". For example, id 12 with fn "x" looks for "12" in "bookmark_x".
        set = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        var isBooked = false

        val bookmark_id = id.toString()
        if (set.isEmpty()) {
            isBooked = false
        } else {
            isBooked = set.contains(bookmark_id)
        }

        return isBooked
    }



    /**
     * Writes to Prefs and sets the active icon only when the id is not yet in the set. A duplicate
     * add leaves both unchanged.
     */
    private fun addBookmark(holder: ViewHolder, id: Int?, fn: String?) {
        val set:MutableSet<String>
        set = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())
        val bookmark_id = id.toString()

        if (set.isEmpty()) {
            set.add(bookmark_id)
            Prefs.putOrderedStringSet("bookmark_$fn", set)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
        } else {
            val has_item = set.contains(bookmark_id)
            if (!has_item) {
                set.add(bookmark_id)
                Prefs.putOrderedStringSet("bookmark_$fn", set)
                holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark_active))
            }
        }
    }

    /**
     * On an empty set nothing is written and the icon is left as it is. Otherwise the set is
     * written back and the icon shown inactive, even if the id was absent.
     */
    private fun removeBookmark(holder: ViewHolder, id: Int?, fn: String?) {
        val set: MutableSet<String>
        set = Prefs.getOrderedStringSet("bookmark_$fn", dummySet())

        val bookmark_id = id.toString()
        if (!set.isEmpty()) {
            val has_item = set.contains(bookmark_id)
            if (has_item) {
                val iter = set.iterator()
                while (iter.hasNext()) {
                    if (iter.next() == bookmark_id) {
                        iter.remove()
                    }
                }
            }
            Prefs.putOrderedStringSet("bookmark_$fn", set)
            holder.bookmark.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_bookmark))

        }
    }

    /**
     * Default for Prefs reads: a new empty set on each call, so an absent key gives a set that
     * callers may change and store.
     */
    private fun dummySet(): MutableSet<String> {
        return HashSet()
    }

    //loving
    private fun setLove(holder: ViewHolder){
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.like_active))
        // LightingColorFilter multiplies each channel by the first colour and adds the second. For
        // a white pixel's red channel: 255×136/255 + 194 = 330, which is clamped to 255. Green
        // ends up at 136, so the heart becomes red-tinted.
        val filter = LightingColorFilter(
                Color.GRAY,
                Color.rgb(194, 0, 0))
        holder.act_like.colorFilter = filter
    }

    private fun setNotLove(holder: ViewHolder){
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.colorFilter = filter
    }

    /**
     * The Prefs flag is flipped before the request is sent, so the stored and shown state change
     * even if the request fails. The block_like listener ignores the returned Boolean.
     */
    private fun initLove(holder: ViewHolder, sl: ShowListObject): Boolean{
        val isLove = Prefs.getBoolean(sl.uploadKey, false)
        var result: Boolean = false
        if (isLove){
            Prefs.putBoolean(sl.uploadKey, false)
            result = removeLove(holder,sl)
        }else{
            Prefs.putBoolean(sl.uploadKey, true)
            result = addLove(holder,sl)
        }
        return result
    }

    private fun addLove(holder: ViewHolder, sl: ShowListObject): Boolean{
        //call function add love here
        like_fn = "addLove"
        val gsobj = GsonObject()
        // The request body is the Gson serialisation of a GsonObject holding only the item's id
        // and table.
        val gson = Gson()
        gsobj.id = sl.id
        gsobj.table = sl.table
        json = gson.toJson(gsobj)

        // callGetSync returns at once, so the icon below changes before any reply arrives.
        callGetSync(holder, sl)

        setLove(holder)

        return true
    }

    private fun removeLove(holder: ViewHolder,sl: ShowListObject): Boolean{

        //call function remove love here
        like_fn = "removeLove"
        val gsobj = GsonObject()
        val gson = Gson()
        gsobj.id = sl.id
        gsobj.table = sl.table
        json = gson.toJson(gsobj)

        callGetSync(holder, sl)

        // Shows the un-liked heart with a filter that adds colorTextBlack, in place of
        // setNotLove's black-on-black filter.
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        val filter = LightingColorFilter(
                Color.BLACK,
                parent_view.resources.getColor(R.color.colorTextBlack))
        holder.act_like.colorFilter = filter
        return true
    }

    fun setLoveTxt(holder: ViewHolder, jo: JSONObject) {
        // JSONObject.get throws JSONException when "love" is absent. callGetSync catches it.
        holder.txt_count_like.text = jo.get("love").toString()
    }

    private fun callGetSync(holder: ViewHolder, sl: ShowListObject){
        // HttpService is built on the calling thread, so it takes like_fn and json as they are
        // now, before a later tap can overwrite them.
        val httpService = HttpService(like_fn,json)
        doAsync {

            // execute runs inside doAsync off the main thread. The uiThread block then touches
            // views on the main thread.
            val result = httpService.execute()
            uiThread {

                // A response that parses as a JSON object with a "love" member: the item keeps
                // that value and setLoveTxt shows it as the new count. Any other one (a failed
                // request gives an empty one) changes nothing.
                try {
                    val jo = JSONObject(result)
                    // Storing the new count in the item lets later rebinds show it, not the count
                    // from the first load.
                    sl.love = jo.get("love").toString()
                    setLoveTxt(holder,jo)
                } catch (e: JSONException) {
                }
            }
        }
    }

    //loving


    override fun getItemCount(): Int {
        // Counts only what addDataArray added and clearDataArray has not removed.
        return slo.size
    }
    /**
     * Looks up every row view once when the holder is created. These fields are then reused on
     * each bind.
     */
    inner class ViewHolder (view: View): RecyclerView.ViewHolder(view){
        var view: View = view
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)
        var act_like: ImageView = view.findViewById(R.id.action_like)
        var act_comment: ImageView = view.findViewById(R.id.action_comment)
        var act_share: ImageView = view.findViewById(R.id.action_share)
        var bookmark: ImageView = view.findViewById(R.id.bookmark)

        var like_count: TextView = view.findViewById(R.id.like_count)
        var comment_count: TextView = view.findViewById(R.id.comment_count)
        var block_like: LinearLayout = view.findViewById(R.id.block_like)
        var block_comment: LinearLayout = view.findViewById(R.id.block_comment)

        //same views as like_count and comment_count under other names
        var txt_count_like: TextView = view.findViewById(R.id.like_count)
        var txt_count_comment: TextView = view.findViewById(R.id.comment_count)

        //block rate
        var block_rate: LinearLayout = view.findViewById(R.id.block_rate)
    }
}
