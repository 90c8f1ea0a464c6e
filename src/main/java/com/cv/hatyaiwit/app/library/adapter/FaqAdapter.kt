/*
 * Shows FAQ entries as an accordion list in which at most one answer is expanded. addDataArray
 * turns JSON strings into ShowListObject rows held in slo, each starting collapsed, and
 * onBindViewHolder renders subject and description as HTML and routes taps to toggleAnswer.
 * toggleAnswer only rewrites the show_faq flags and asks for a full rebind, after which setShowFaq
 * applies each row's flag to its recycled views, so the flags in slo, not the views, hold the
 * expanded state.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

class FaqAdapter(private val context: Context) : RecyclerView.Adapter<FaqAdapter.ViewHolder>() {
    private var json = ""
    private var gson: Gson? = null
    private lateinit var v: View
    private var slo: MutableList<ShowListObject> = ArrayList()

    /**
     * Each string must parse to a JSON object with id, subject, description and create_date; a
     * non-object string or a missing key throws, and rows appended before it stay in slo.
     */
    fun addDataArray(al: ArrayList<String>) {
        var a: String
        var s: ShowListObject

        for (i in al.indices) {
            a = al[i]
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(a) as JsonObject
            s = ShowListObject()
            s.id = jo.get("id").asInt
            s.subject = jo.get("subject").asString
            s.description = jo.get("description").asString
            s.create_date = jo.get("create_date").asString
            s.show_faq = false
            slo.add(s)
            // After the add, size - 1 is the new row's index: with 3 rows held, the fourth lands
            // at 3.
            notifyItemInserted(slo.size - 1)
        }
    }

    fun clearDataArray() {
        // The count is taken before clear(), since afterwards size is 0; 5 rows give
        // notifyItemRangeRemoved(0, 5).
        val i = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, i)
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        var list: LinearLayout = view.findViewById(R.id.list) as LinearLayout
        var arrow: ImageView = view.findViewById(R.id.arrow) as ImageView
        var answer_block: LinearLayout = view.findViewById(R.id.answer_block) as LinearLayout
        var toggleAnswer: LinearLayout = view.findViewById(R.id.toggleAnswer) as LinearLayout
        var question: HtmlTextView = view.findViewById(R.id.question) as HtmlTextView
        var description: HtmlTextView = view.findViewById(R.id.desc) as HtmlTextView
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): FaqAdapter.ViewHolder {
        v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_faq, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sl = slo[position]
        holder.question.setHtml(sl.subject!!, HtmlHttpImageGetter(holder.question))
        holder.description.setHtml(sl.description!!, HtmlHttpImageGetter(holder.description))
        holder.answer_block.visibility = View.GONE
        // The lambda reads sl.show_faq at tap time, not bind time, so toggleAnswer gets the
        // current flag.
        holder.toggleAnswer.setOnClickListener { toggleAnswer(holder, position, sl.show_faq) }
        holder.question.setOnClickListener { toggleAnswer(holder, position, sl.show_faq) }
        // Applied last so a recycled view takes this position's state instead of the one it showed
        // before.
        setShowFaq(holder, position)
    }

    // Collapses every answer, then opens or closes the tapped one
    private fun toggleAnswer(holder: ViewHolder, position: Int, toggle: Boolean?) {
        // Clearing every flag keeps at most one answer open; the loop only touches this holder's
        // views, and other rows catch up through the rebind below.
        for (i in slo.indices) {
            holder.answer_block.visibility = View.GONE
            slo[i].show_faq = false
        }
        // Example: row 2 is open and row 0 is tapped, so toggle is false and row 0 opens alone;
        // tapping row 2 instead passes true and leaves all rows closed.
        if (!toggle!!) {
            holder.answer_block.visibility = View.VISIBLE
            slo[position].show_faq = true
            holder.arrow.setImageDrawable(context.resources.getDrawable(R.drawable.arrow_up))
        } else {
            holder.answer_block.visibility = View.GONE
            slo[position].show_faq = false
            holder.arrow.setImageDrawable(context.resources.getDrawable(R.drawable.arrow_down))
        }
        notifyDataSetChanged()
    }

    private fun setShowFaq(holder: ViewHolder, position: Int) {
        val toggle = slo[position].show_faq

        if (toggle!!) {
            holder.answer_block.visibility = View.VISIBLE
            holder.arrow.setImageDrawable(context.resources.getDrawable(R.drawable.arrow_up))
        } else {
            holder.answer_block.visibility = View.GONE
            holder.arrow.setImageDrawable(context.resources.getDrawable(R.drawable.arrow_down))
        }
    }

    override fun getItemCount(): Int {
        return slo.size
    }
}
