/*
 * A RecyclerView adapter that turns JSON strings into cards, each with an image, a title, share
 * and bookmark buttons, and like and comment controls for some kinds of item. addDataArray parses
 * the strings into ShowListObject items in slo, and onBindViewHolder draws a card from each item
 * and wires its buttons. Bookmarks are stored in Prefs as one ordered string set of ids for each
 * fn_name, and likes as a boolean for each uploadKey. A like toggle writes like_fn and json first,
 * and callGetSync then reads both. callGetSync posts the request on a background thread and writes
 * the returned count back on the UI thread.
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

class FoodAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<FoodAdapter.ViewHolder>() {

    private var v: View? = null
    private var gson: Gson? = null
    private var like_fn = ""
    /**
     * fn_name values whose cards show the like and comment blocks; any other value hides them.
     */
    private val appTravel = arrayOf("travelDetail","foodDetail")

    /**
     * Backing list for the adapter, where each index is the adapter position.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    /**
     * Request body built by addLove or removeLove just before callGetSync reads it.
     */
    private var json = ""

    /**
     * Each string must be a JSON object with all nine keys read below. A non-object string or a
     * missing key throws, and items added earlier in the same call stay in the list.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (a in al) {
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(a) as JsonObject

            val s = ShowListObject()
            s.id = jo["id"].asInt
            s.subject = jo["subject"].asString
            s.display_image = jo["display_image"].asString
            s.fn_name = jo["fn_name"].asString
            s.link = jo["link"].asString
            s.table = jo["table"].asString
            s.love = jo["love"].asString
            s.comment = jo["comment"].asString
            s.uploadKey = jo["uploadKey"].asString
            slo.add(s)
            // Each item is announced as it is appended, so with 3 items present, adding 2 notifies
            // positions 3 and then 4.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The count is taken before clearing, because after clear() it is 0 and the removal notice
        // would cover no rows.
        val i = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, i)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // The view is inflated without attaching it, since RecyclerView attaches the holder's view
        // itself.
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_travel, viewGroup, false)
        return ViewHolder(v!!)
    }

    /**
     * Holders are reused, so every listener, icon, tint and visibility is set again here on each
     * bind; otherwise a card would keep the previous item's state.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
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
            intent.putExtra("id",sl.id)
            intent.putExtra("title","รายละเอียดร้านอาหาร")
            intent.putExtra("fn_name", sl.fn_name)
            parent_view.startActivity(intent)
        }

        holder.act_share.setOnClickListener {
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_SUBJECT, sl.subject)
            i.putExtra(Intent.EXTRA_TEXT, sl.link)
            parent_view.startActivity(Intent.createChooser(i, "Share URL"))
        }

        // A filter that multiplies by black and adds black turns every colour channel to 0, so all
        // three icons start black whatever tint a recycled view had.
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.setColorFilter(filter)
        holder.act_comment.setColorFilter(filter)
        holder.act_share.setColorFilter(filter)

        //set the like and comment on Card Food
        if (sl.fn_name in appTravel) {
            // Counts come from the item, which callGetSync updates after a like reply.
            holder.block_like.visibility = View.VISIBLE
            holder.block_comment.visibility = View.VISIBLE
            holder.txt_count_like.text = sl.love
            holder.txt_count_comment.text = sl.comment
            holder.block_rate.visibility = View.GONE

            holder.block_like.setOnClickListener {
                initLove(holder, sl)
            }

            holder.block_comment.setOnClickListener {
                val intent = Intent(parent_view, CommentActivity::class.java)
                intent.putExtra("uploadKey", sl.uploadKey)
                intent.putExtra("tid", sl.id.toString())
                parent_view.startActivity(intent)
            }

            //init like color
            val isLove = Prefs.getBoolean(sl.uploadKey, false)
            // Like state is read from Prefs under the item's uploadKey, and it defaults to false
            // when no value is stored.
            if (isLove) {
                setLove(holder)
            } else {
                setNotLove(holder)
            }
        }
        else {
            // block_rate is hidden in both branches.
            holder.block_like.visibility = View.GONE
            holder.block_comment.visibility = View.GONE
            holder.block_rate.visibility = View.GONE
        }

        // The bookmark icon is set from the stored set on each bind.
        init_bookmark(holder, sl.id, sl.fn_name)

        holder.bookmark.setOnClickListener {
            // The stored set is read again at click time rather than at bind time, so the toggle
            // follows any change made since the card was drawn.
            val isBooked = checkBookmark(sl.id, sl.fn_name)

            if (isBooked) {
                removeBookmark(holder, sl.id, sl.fn_name)
            }
            else {
                addBookmark(holder, sl.id, sl.fn_name)
            }
        }

    }

    private fun init_bookmark(holder: ViewHolder, id: Int?, fn: String?) {
        val isBooked : Boolean = checkBookmark(id, fn)
        if (isBooked) {
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_bookmark_active));
        }
        else {
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_bookmark));
        }
    }

    /**
     * Each fn_name keeps its own set under "bookmark_" plus that name. A missing set yields the
     * empty default, so the result is false.
     */
    private fun checkBookmark(id: Int?, fn: String?) : Boolean {
        val set = Prefs.getOrderedStringSet("bookmark_"+fn, dummySet())
        val bookmark_id = id.toString()

        return if (set.isEmpty()) false else set.contains(bookmark_id)
    }

    /**
     * The id is added only if it is absent, so set {"5"} plus id 7 becomes {"5","7"} and is saved.
     * If the id is already present, nothing is written and the icon is left unchanged.
     */
    private fun addBookmark(holder: ViewHolder, id: Int?, fn: String?) {
        val set = Prefs.getOrderedStringSet("bookmark_"+fn, dummySet())
        val bookmark_id: String = id.toString()

        if (set.isEmpty()) {
            set.add(bookmark_id)

            Prefs.putOrderedStringSet("bookmark_"+fn, set)
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_bookmark_active));
        }
        else {
            if (!set.contains(bookmark_id)) {
                set.add(bookmark_id)

                Prefs.putOrderedStringSet("bookmark_"+fn, set)
                holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_bookmark_active));
            }
        }
    }
    
    /**
     * Every matching entry is removed through the iterator. The set is written back and the icon
     * reset whenever the set is non-empty, even if the id was not in it; an empty set changes
     * nothing.
     */
    private fun removeBookmark(holder: ViewHolder, id: Int?, fn: String?) {
        val set = Prefs.getOrderedStringSet("bookmark_"+fn, dummySet())
        val bookmark_id: String = id.toString()

        if (!set.isEmpty()) {
            if (set.contains(bookmark_id)) {
                val iterater = set.iterator()
                while (iterater.hasNext()) {
                    val s: String = iterater.next()
                    if (s == bookmark_id) {
                        iterater.remove()
                    }
                }
            }

            Prefs.putOrderedStringSet("bookmark_"+fn, set)
            holder.bookmark.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_bookmark));
        }
    }

    /**
     * Default value passed to Prefs when no set is stored yet.
     */
    private fun dummySet(): Set<String> {
        return HashSet()
    }

    private fun setLove(holder: ViewHolder) {
        holder.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.like_active));
        // The filter multiplies each channel by Color.GRAY (136 of 255) and then adds (194,0,0). A
        // black pixel becomes (194,0,0), and a white pixel becomes (255,136,136) once red is
        // clamped.
        val filter = LightingColorFilter(Color.GRAY, Color.argb(255, 194, 0, 0))
        holder.act_like.setColorFilter(filter)
    }

    private fun setNotLove(holder: ViewHolder) {
        holder.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_heart));
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.setColorFilter(filter)
    }

    /**
     * The stored flag is flipped before the request is sent, so the flag and the icon change even
     * if the server reply never parses. Returns what addLove or removeLove returns.
     */
    private fun initLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        val isLove = Prefs.getBoolean(sl.uploadKey, false)
        return if (isLove) {
            Prefs.putBoolean(sl.uploadKey, false)

            removeLove(holder, sl)
        } else {
            Prefs.putBoolean(sl.uploadKey, true)
            addLove(holder, sl)
        }
    }

   /**
    * like_fn and json are fields rather than arguments, so they must be assigned before
    * callGetSync, which builds HttpService from them. The active icon is set at once, without
    * waiting for the reply.
    */
   private fun addLove(holder: ViewHolder, sl: ShowListObject) : Boolean {
       like_fn = "addLove"
       val gsobj : GsonObject = GsonObject()
       val gson : Gson = Gson()

       gsobj.id = sl.id
       gsobj.table = sl.table

       json = gson.toJson(gsobj)

       callGetSync(holder, sl)
       setLove(holder)

       return true
    }

    /**
     * Mirrors addLove with the "removeLove" function name. The icon is then tinted with a filter
     * that multiplies by black and adds colorTextBlack, so every pixel takes that colour.
     */
    private fun removeLove(holder: ViewHolder, sl: ShowListObject) : Boolean {
        like_fn = "removeLove"
        val gsobj = GsonObject()
        val gson = Gson()

        gsobj.id = sl.id
        gsobj.table = sl.table

        json = gson.toJson(gsobj)

        callGetSync(holder, sl)
        holder.act_like.setImageDrawable(parent_view.getResources().getDrawable(R.drawable.ic_heart));
        val filter = LightingColorFilter(Color.BLACK, parent_view.getResources().getColor(R.color.colorTextBlack))
        holder.act_like.setColorFilter(filter)

        return true
    }

    /**
     * Shows the reply's "love" value as text, so a number such as 12 is shown as "12".
     */
    internal fun setLoveTxt(holder: ViewHolder, jo: JSONObject) {
        holder.txt_count_like.text = jo["love"].toString()
    }

    /**
     * HttpService is built on the calling thread from the values of like_fn and json at that
     * moment. Only execute() runs in the background, and the reply is handled on the UI thread.
     */
    private fun callGetSync(holder: ViewHolder, sl: ShowListObject) {
        val httpService = HttpService(like_fn, json)

        doAsync {
            val result = httpService.execute()
            uiThread {
                // A JSON object's count is kept on the item, so a rebind shows it too; any other
                // reply (a failed request gives an empty one) changes nothing.
                try {
                    val jo = JSONObject(result)
                    sl.love = jo["love"].toString()
                    setLoveTxt(holder, jo)
                } catch (e: JSONException) {
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }

    /**
     * Views are looked up once for each inflated layout, and reused holders keep the same
     * references.
     */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list)
        var img: ImageView = view.findViewById(R.id.img)
        var subject: TextView = view.findViewById(R.id.subject)

        //action menu
        var act_like: ImageView = view.findViewById(R.id.action_like)
        var act_comment: ImageView = view.findViewById(R.id.action_comment)
        var act_share: ImageView = view.findViewById(R.id.action_share)
        var bookmark: ImageView = view.findViewById(R.id.bookmark)

        //action count menu
        var like_count: TextView = view.findViewById(R.id.like_count)
        var comment_count: TextView = view.findViewById(R.id.comment_count)

        //block menu
        var block_like: LinearLayout = view.findViewById(R.id.block_like)
        var block_comment: LinearLayout = view.findViewById(R.id.block_comment)

        //block count menu
        var txt_count_like: TextView = view.findViewById(R.id.like_count)
        /**
         * txt_count_like and txt_count_comment look up the same ids as like_count and
         * comment_count, so each pair names one view. The adapter writes the counts through the
         * txt_count fields.
         */
        var txt_count_comment: TextView = view.findViewById(R.id.comment_count)

        //rate block
        var block_rate: LinearLayout = view.findViewById(R.id.block_rate)

    }
}
