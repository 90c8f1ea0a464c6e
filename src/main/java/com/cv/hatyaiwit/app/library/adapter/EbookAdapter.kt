/*
 * Shows ebook entries in a RecyclerView, one list_ebook row each, with a Glide-loaded cover,
 * subject and page count. Each entry is parsed from a JSON string into a ShowListObject and stored
 * in slo, which is shared by the add/clear methods and the binding code. Tapping a row branches on
 * num and link. An entry with pages fetches its image list for the id through HttpService on a
 * background thread, then on the UI thread either passes link and images to the click listener or
 * opens FullscreenInternalActivity. An entry with no pages but a link opens the link in an
 * external viewer.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import com.cv.hatyaiwit.app.library.Object.ImageListObject
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.cv.hatyaiwit.app.main.FullscreenInternalActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class EbookAdapter(v: Context, clickListener: OnItemClickListener) : RecyclerView.Adapter<EbookAdapter.ViewHolder>() {
    var mClickListener: OnItemClickListener? = null
    private var functionName = "ebookDetail"
    private var slo = mutableListOf<ShowListObject>()
    private lateinit var v: View
    private var gson: Gson? = null
    private var json = ""
    private var parent_view: Context


    init {
        this.parent_view = v
        this.mClickListener = clickListener
    }

    /**
     * Every string must be a JSON object with id, subject, link, img, fn_name, num_page and num
     * keys. A missing key makes Gson's get return null and the following conversion throw. Rows
     * are appended one by one with notifyItemInserted at the new last index, so three strings
     * added to an empty list notify positions 0, 1 and 2. An empty list adds nothing.
     */
    fun addDataArray(al : ArrayList<String>){
        val row_index = 0
        val numb = al.count()
        for (i in row_index..numb-1) {
            val a = al[i]
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(a) as JsonObject
            val s = ShowListObject()
            s.id = jo.get("id").asInt
            s.subject = jo.get("subject").asString
            s.link = jo.get("link").asString
            s.display_image = jo.get("img").asString
            s.fn_name = jo.get("fn_name").asString
            s.num_page = jo.get("num_page").asString
            s.num = jo.get("num").asInt
            slo.add(s)
            notifyItemInserted(slo.size-1)
        }
    }
    fun clearDataArray(){
        // The size is read before clearing because notifyItemRangeRemoved needs the old count;
        // after clear it would be 0.
        val s = slo.count()
        slo.clear()
        notifyItemRangeRemoved(0, s)
    }
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): EbookAdapter.ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_ebook, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: EbookAdapter.ViewHolder, position: Int) {
        val sl = slo[position]
        Glide.with(parent_view)
                .load(sl.display_image)
                .centerCrop()
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.img)
        holder.subject.text = sl.subject
        holder.num_page.text = sl.num_page

        // The listener is replaced on every bind and captures this position's entry.
        holder.list.setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View) {
                // Items with pages load their images; items without pages open the link externally
                if (sl.num!! >0 && sl.link != "" ){
                        callGetSyncImg(sl.id!!, sl.link!!)
                } else if (sl.num!! >0) {
                    callGetSync(sl.id!!)
                } else if (sl.link != "" ) {
                    var url = sl.link
                    var i = Intent(Intent.ACTION_VIEW)
                    i.setData(Uri.parse(url))
                    parent_view.startActivity(i)
                }

            }
        })

    }
    /**
     * Each element of the parsed array becomes an ImageListObject whose id is its index, so a
     * two-element response yields ids 0 and 1.
     */
    fun toArrayString(rs: String): String{
        val jsObj = JSArrayObject(rs)
        val al = jsObj.jsObject
        var slolist = ArrayList<ImageListObject>()
        for (i in 0..al!!.count()-1) {
            val s = ImageListObject()
            val a = al[i]
            s.id = i
            s.img = a
            slolist.add(s)
        }
        Log.e("rs", Gson().toJson(slolist))
        return Gson().toJson(slolist)
    }

    /**
     * The viewer always starts at the first image.
     */
    internal fun openImage(result: String){
        val intent = Intent(parent_view, FullscreenInternalActivity::class.java)
        intent.putExtra("images", result)
        intent.putExtra("position", 0)
        parent_view.startActivity(intent)

    }
    private fun callGetSyncImg(id: Int, link: String){
        doAsync {
            // Runs in background
            val result = runLongTask(id)
            uiThread {
                // Runs in UI
                if (result.length > 0) {
                    if (result != "[]") {
                        mClickListener?.onItemClicked(link, toArrayString(result))

                    }
                }
            }
        }
    }
    private fun callGetSync(id: Int){
        doAsync {
            // Runs in background
            val result = runLongTask(id)
            uiThread {
                // Runs in UI
                if (result.length > 0) {
                    if (result != "[]") {
                        openImage(toArrayString(result))
                    }
                }
            }
        }
    }
    /**
     * Blocking network call, only run from the doAsync blocks; it stores the request body in json
     * and sends it under the ebookDetail function name.
     */
    internal fun runLongTask(id: Int): String {
        json = initSync(id)
        val hs = HttpService(functionName,json)
        return hs.execute()
    }
    /**
     * The request body carries only the ebook id.
     */
    private fun initSync(id: Int): String{
        val gsobj = GsonObject()
        gsobj.id = id
        return Gson().toJson(gsobj)
    }
    override fun getItemCount(): Int {
        return slo.count()

    }

    /**
     * Receives the row's link and the image list JSON built by toArrayString.
     */
    public interface OnItemClickListener {
        fun onItemClicked(link: String, img: String)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var view: View
        var list: LinearLayout
        var img: ImageView
        var subject: TextView
        var num_page: TextView

        init {
            this.view = view
            list = this.view.findViewById<LinearLayout>(R.id.list)
            img = this.view.findViewById<ImageView>(R.id.img)
            subject = this.view.findViewById<TextView>(R.id.subject)
            num_page = this.view.findViewById<TextView>(R.id.num_page)

        }

    }
}
