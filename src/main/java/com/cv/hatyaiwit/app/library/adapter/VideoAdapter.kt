/*
 * A RecyclerView adapter that turns JSON strings into ShowListObject rows and shows each one with
 * a Glide-loaded image and its subject. Tapping a row opens the row's description as a URI. Each
 * row also has a "love" toggle whose on/off state is kept in Prefs under the item's uploadKey.
 * Toggling flips that flag, redraws the heart icon, and sends the item's id and table as JSON
 * through HttpService on a background thread; the reply's "love" count is then written into the
 * row. Each toggle overwrites the shared fields like_fn and json before callGetSync reads them.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.net.Uri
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
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

class VideoAdapter(private val parent_view: FragmentActivity): RecyclerView.Adapter<VideoAdapter.ViewHolder>(){
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()
    private var appTravel : Array<String> = arrayOf("travelDetail","foodDetail")
    private var gson: Gson? = null
    private var like_fn = ""
    private var json = ""
    private var piccontent = ""

    /**
     * Each string must parse to a JSON object holding all ten keys read below, or parsing stops
     * with an exception. Rows already added from earlier strings in the same list stay in place.
     * Each row is appended and announced on its own, so three strings give three insert
     * notifications.
     */
    fun addDataArray(al: ArrayList<String>) {
        for (a in al) {
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(a) as JsonObject

            val s = ShowListObject()
            s.id = jo.get("id").asInt
            s.subject = jo.get("subject").asString
            s.description = jo.get("description").asString
            s.table = jo.get("table").asString
            s.display_image = jo.get("display_image").asString
            s.fn_name = jo.get("fn_name").asString
            s.love = jo.get("love").asString
            s.link = jo.get("link").asString
            s.cate_name = jo.get("cate_name").asString
            s.uploadKey = jo.get("uploadKey").asString

            slo.add(s)
            notifyItemInserted(slo.size - 1)
        }
    }
    /**
     * The size is read before clearing so the removal notice covers every old row; an empty list
     * sends a zero-length range.
     */
    fun clearDataArray() {
        val size = this.slo.size
        this.slo.clear()
        notifyItemRangeRemoved(0, size)
    }

    /**
     * Caches the child views of one list_video row so binding does not repeat the lookups.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        var view: View = view
        var list: LinearLayout = itemView.findViewById(R.id.list)
        var img: ImageView = itemView.findViewById(R.id.img)
        var subject: TextView = itemView.findViewById(R.id.subject)
        var act_like: ImageView = itemView.findViewById(R.id.action_like)
        var act_comment: ImageView = itemView.findViewById(R.id.action_comment)
        var act_share: ImageView = itemView.findViewById(R.id.action_share)
        var bookmark: ImageView = itemView.findViewById(R.id.bookmark)
        var block_like: LinearLayout = itemView.findViewById(R.id.block_like)
        var block_comment: LinearLayout = itemView.findViewById(R.id.block_comment)
        var txt_count_like: TextView = itemView.findViewById(R.id.like_count)
        var txt_count_comment: TextView = itemView.findViewById(R.id.comment_count)
        var block_rate: LinearLayout = itemView.findViewById(R.id.block_rate)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        // The field keeps only the most recently inflated row view; each new holder replaces it.
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_video,viewGroup,false)
        return ViewHolder(v)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]

        Glide.with(parent_view).load(sl.display_image)
            .centerCrop()
            .crossFade()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(holder.img)

        holder.subject.text = sl.subject
        // The description string, not the link field, becomes the URI for the ACTION_VIEW intent.
        holder.list.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(sl.description))
            parent_view.startActivity(intent)
        }

        // Init Action
        val df = LightingColorFilter(Color.BLACK, Color.BLACK)

        // Holders are reused across rows, so every bind first resets the icon tints. A black
        // multiply and black add take every colour channel to zero, so the icons draw black.
        holder.act_like.setColorFilter(df)
        holder.act_comment.setColorFilter(df)
        holder.act_share.setColorFilter(df)

        // Init Block
        holder.block_like.visibility = View.GONE
        holder.block_comment.visibility = View.GONE
        holder.block_rate.visibility = View.GONE

        holder.txt_count_like.text = sl.love
        holder.txt_count_comment.text = sl.comment

        // Set Action event
        holder.block_like.setOnClickListener {
            initLove(holder, sl)
        }

        // Check Action Like
        val hLove = Prefs.getBoolean(sl.uploadKey, false)
        if (hLove) {
            setLove(holder)
        } else {
            setNotLove(holder)
        }
    }

    private fun setLove(holder: ViewHolder) {
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.like_active))
        // The filter multiplies each channel by GRAY's 0x88 and then adds (194, 0, 0), with
        // results clamped. A white pixel becomes R 136+194 clamped to 255, G 136 and B 136.
        val direct = LightingColorFilter(Color.GRAY, Color.argb(255, 194, 0, 0))
        holder.act_like.setColorFilter(direct)
    }

    private fun setNotLove(holder: ViewHolder) {
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        val df = LightingColorFilter(Color.BLACK, Color.BLACK)
        holder.act_like.setColorFilter(df)
    }

    /**
     * The stored flag flips before any request is sent and is not restored if the reply fails.
     * Both branches always return true.
     */
    private fun initLove(holder: ViewHolder, sl: ShowListObject): Boolean{
        val hLove = Prefs.getBoolean(sl.uploadKey, false)
        return if (hLove) {
            Prefs.putBoolean(sl.uploadKey, false)
            removeLove(holder, sl)
        } else {
            Prefs.putBoolean(sl.uploadKey, true)
            addLove(holder, sl)
        }
    }
    // LOVE FUNCTION
    private fun addLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        like_fn = "addLove"
        val gsobj = GsonObject()
        gsobj.id = sl.id
        gsobj.table = sl.table
        val gson = Gson()
        json = gson.toJson(gsobj)
        callGetSync(holder)
        setLove(holder)
        return true
    }

    /**
     * Unlike setNotLove, the tint adds the colorTextBlack resource instead of pure black.
     */
    private fun removeLove(holder: ViewHolder, sl: ShowListObject): Boolean {
        like_fn = "removeLove"
        val gsobj = GsonObject()
        gsobj.id = sl.id
        gsobj.table = sl.table
        val gson = Gson()
        json = gson.toJson(gsobj)
        callGetSync(holder)
        holder.act_like.setImageDrawable(parent_view.resources.getDrawable(R.drawable.ic_heart))
        val df = LightingColorFilter(Color.BLACK, parent_view.resources.getColor(R.color.colorTextBlack))
        holder.act_like.setColorFilter(df)
        return true
    }

    /**
     * The value is shown as-is through toString, so a numeric 12 becomes "12".
     */
    internal fun setLoveTxt(holder: ViewHolder, jo: JSONObject) {
        holder.txt_count_like.text = jo.get("love").toString()
    }

    /**
     * HttpService is built on the calling thread, so it captures like_fn and json at that moment.
     * A later toggle that overwrites those fields does not affect a request already started.
     */
    private fun callGetSync(holder: ViewHolder) {
        Log.e("aabbccdd",json)
        val httpService = HttpService(like_fn, json)
        doAsync {
            val result = httpService.execute()
            uiThread {
                // A JSON object carrying a "love" field replaces the locally shown count with
                // that value as given; any other reply changes nothing.
                try {
                    val jo =  JSONObject(result)
                    setLoveTxt(holder,jo)
                } catch (e: JSONException) {
                }
            }
        }
    }

    /**
     * The count is always the size of the backing list that addDataArray and clearDataArray
     * change.
     */
    override fun getItemCount(): Int {
        return slo.size
    }
}
