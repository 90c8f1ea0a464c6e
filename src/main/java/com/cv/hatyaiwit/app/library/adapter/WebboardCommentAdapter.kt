/*
 * Shows webboard topic and reply rows in a RecyclerView and lets the user post a comment from a
 * form under the last row. Rows arrive as JSON strings in addDataArray and are parsed into
 * ShowListObject items, which onBindViewHolder uses to fill each row and wire its send and clear
 * buttons. Sending checks the form, builds a Gson payload and posts it through HttpService on a
 * background thread. The server's message then appears in an alert whose button opens
 * DetailWebboardActivity. The tid field is shared and overwritten on every bind, so the payload
 * carries the tid of the most recently bound row.
 */
package com.cv.hatyaiwit.app.library.adapter

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.webboard.DetailWebboardActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixplicity.easyprefs.library.Prefs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class WebboardCommentAdapter(private val parent_view: FragmentActivity) : RecyclerView.Adapter<WebboardCommentAdapter.ViewHolder>() {
    /**
     * Backing list for getItemCount. addDataArray only appends to it, and clearDataArray empties
     * it.
     */
    private var slo: MutableList<ShowListObject> = ArrayList()
    private lateinit var v: View
    private var appTravel: Array<String> = arrayOf("travelDetail", "foodDetail")
    private var like_fn: String = ""
    private var gson: Gson = Gson()
    private var json: String = ""
    private var piccontent: String = ""
    /**
     * Set from each bound row in onBindViewHolder. It is read by initSync for the payload and by
     * the alert button for the activity's "id" extra.
     */
    private var tid: String = ""
    private var gsobj: GsonObject = GsonObject()
    private val fn_name: String = "addComment"
    private lateinit var progress: ProgressDialog
    /**
     * The form values below are captured by sendComment on the UI thread before callSyncGet
     * starts. initSync later reads them on the background thread.
     */
    private var sendNickname: String = ""
    private var sendEmail: String = ""
    private var sendDetail: String = ""

    /**
     * Each string must parse to a JSON object holding all ten keys. A missing key makes its
     * get(...) call fail, and a non-object JSON value fails the cast. Rows are appended one at a
     * time, each with its own insert notification at the new last position.
     */
    fun addDataArray(al: ArrayList<String>) {
        var jsonParser: JsonParser
        for (a in al) {
            jsonParser = JsonParser()
            var jo: JsonObject = jsonParser.parse(a) as JsonObject
            var s: ShowListObject = ShowListObject()
            s.id = jo.get("id").asInt
            s.tid = jo.get("tid").asString
            s.subject = jo.get("subject").asString
            s.detail = jo.get("detail").asString
            s.nickname = jo.get("nickname").asString
            s.create_date = jo.get("create_date").asString
            s.email = jo.get("email").asString
            s.create_ip = jo.get("create_ip").asString
            s.reply = jo.get("reply").asString
            s.type = jo.get("type").asString
            slo.add(s)
            notifyItemInserted(slo.size - 1)
        }
    }

    /**
     * The size is taken before clearing because it is 0 afterwards. For example, 5 items give
     * notifyItemRangeRemoved(0, 5).
     */
    fun clearDataArray() {
        var i: Int = slo.size
        slo.clear()
        notifyItemRangeRemoved(0, i)
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself. The v
        // field only keeps the most recently inflated view.
        this.v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_comment_webboard, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var sl: ShowListObject = slo[position]

        // The !! throws if the row has no tid.
        this.tid = sl.tid!!
        holder.subject.setText(sl.subject)
        holder.detail.setText(sl.detail)
        holder.date.setText(sl.create_date)
        holder.date2.setText(sl.create_date)
        holder.nickname.setText(sl.nickname)
        holder.email.setText(sl.email)
        holder.ip.setText(sl.create_ip)
        // The count label is shown unless reply is exactly the string "0", so "00" or an empty
        // string still show it.
        holder.countComment.setText(sl.reply + " ความคิดเห็น")
        if (sl.reply != "0") {
            holder.countVisi.visibility = View.VISIBLE
        } else {
            holder.countVisi.visibility = View.GONE
        }
        // The comment form is shown only below the last item
        var lastItem: Int = slo.size - 1
        // With 3 items, lastItem is 2, so only the row at position 2 shows both form sections.
        if (position == lastItem) {
            holder.showComment1.visibility = View.VISIBLE
            holder.showComment2.visibility = View.VISIBLE
        } else {
            holder.showComment1.visibility = View.GONE
            holder.showComment2.visibility = View.GONE
        }

        // Listeners are set again on every bind, so a recycled holder always sends from its own
        // current form fields.
        holder.send.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A fresh progress dialog must exist before sendComment runs, because sendComment
                // may call showProgress(true) on the lateinit field.
                setup_progress()
                sendComment(holder)
            }
        })
        holder.clear.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                holder.create_nickname.setText("")
                holder.create_email.setText("")
                holder.create_detail.setText("")
            }
        })

        // Topic rows show date and draw the bottom border on it. Every other type shows date2
        // instead and moves the border to subVisi, with date reset to white.
        if (sl.type == "topic") {
            holder.date.visibility = View.VISIBLE
            holder.date2.visibility = View.GONE
            holder.subVisi.setBackgroundColor(Color.parseColor("#ffffff"))
            holder.date.setBackgroundDrawable(ContextCompat.getDrawable(parent_view, R.drawable.border_bottom))
        } else {
            holder.date.visibility = View.GONE
            holder.date2.visibility = View.VISIBLE
            holder.subVisi.setBackgroundDrawable(ContextCompat.getDrawable(parent_view, R.drawable.border_bottom))
            holder.date.setBackgroundColor(Color.parseColor("#ffffff"))
        }

    }


    /**
     * Each call replaces the previous dialog. It is not cancelable, so the user cannot dismiss it
     * while the request runs.
     */
    private fun setup_progress() {
        progress = ProgressDialog(this.parent_view)
        progress.setCancelable(false)
        progress.setTitle("กำลังส่งข้อมูล")
        progress.setMessage("กรุณารอสักครู่... ")
        progress.setIndeterminate(true)
    }

    private fun showProgress(boo: Boolean) {
        if (boo) {
            progress.show()
        } else {
            progress.dismiss()
        }

    }

    /**
     * All three checks run, so every invalid field gets its own error. Focus goes to the last
     * failing field in the order nickname, email, detail. For example, an empty nickname plus a
     * bad email with valid detail leaves focus on the email field.
     */
    private fun sendComment(holder: ViewHolder) {
        Log.e("aaaaaa", tid)
        var textRequest: String = "กรุณากรอกข้อมูล"
        var emailRequest: String = "กรุณากรอกอีเมล์ให้ถูกต้อง"
        holder.create_nickname.setError(null)
        holder.create_email.setError(null)
        holder.create_detail.setError(null)

        sendNickname = holder.create_nickname.getText().toString()
        sendEmail = holder.create_email.getText().toString()
        sendDetail = holder.create_detail.getText().toString()


        var cancel: Boolean = false
        var focusView: View? = null

        if (TextUtils.isEmpty(sendNickname)) {
            // The message text is also used as the Prefs key, so the text itself is shown unless a
            // stored value exists under that key.
            holder.create_nickname.setError(Prefs.getString(textRequest, textRequest))
            focusView = holder.create_nickname
            cancel = true
        }

        if (!isEmailValid(sendEmail)) {
            holder.create_email.setError(Prefs.getString(emailRequest, emailRequest))
            focusView = holder.create_email
            cancel = true
        }

        if (TextUtils.isEmpty(sendDetail)) {
            holder.create_detail.setError(Prefs.getString(textRequest, textRequest))
            focusView = holder.create_detail
            cancel = true
        }

        // On failure, the dialog made by setup_progress is never shown, and no request is sent.
        if (cancel) {
            if (focusView != null) focusView.requestFocus()
        } else {
            showProgress(true)
            callSyncGet()
        }
    }

    /**
     * The single gsobj instance is reused, and its fields are overwritten before each
     * serialization.
     */
    private fun initSync(): String {
        gsobj.nickname = sendNickname
        gsobj.email = sendEmail
        gsobj.detail = sendDetail
        gsobj.tid = tid
        return gson.toJson(gsobj)
    }

    /**
     * Runs on the doAsync background thread and returns HttpService's result unchanged.
     * callSyncGet treats an empty result as a failed request.
     */
    internal fun runLongTask(): String {
        json = initSync()
        val httpService = HttpService(fn_name, json)
        return httpService.execute()
    }

    private fun callSyncGet() {
        doAsync {
            val result = runLongTask()

            uiThread {
                // showMess runs only for a non-empty response and dismisses the progress dialog; an
                // empty one (a failed request) dismisses it here and keeps the form as typed.
                if (result.length > 0) {
                    showMess(result)
                } else {
                    showProgress(false)
                }
            }
        }
    }

    /**
     * The response must be a JSON object containing "status" and "msg". If it is not valid JSON or
     * a key is missing, JSONObject throws after the progress dialog has already been dismissed.
     */
    internal fun showMess(message: String) {
        showProgress(false)
        var jo: JSONObject = JSONObject(message)
        var status: String = jo.get("status").toString()
        var msg: String = jo.get("msg").toString()

        val builder: AlertDialog.Builder = AlertDialog.Builder(parent_view)
        builder.setTitle("")
        builder.setCancelable(false)
        builder.setMessage(msg)
        builder.setPositiveButton("ตกลง", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, id: Int) {
                var intent: Intent = Intent(parent_view, DetailWebboardActivity::class.java)
                // tid must be numeric, or toInt throws when the button is tapped.
                intent.putExtra("id", tid.toInt())
                parent_view.startActivity(intent)
            }

        })
        val ad: AlertDialog = builder.create()
        ad.show()
    }

    /**
     * Only checks that both characters appear somewhere in the string. For example, "a.b@c" passes
     * and "name@host" fails.
     */
    private fun isEmailValid(email: String): Boolean {
        return email.contains("@") && email.contains(".")
    }

    /******************************ViewHolder */
    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Every view is looked up once per inflated row. The holder keeps both the display views
         * and the comment form fields.
         */
        var list: LinearLayout = view.findViewById(R.id.list)
        var showComment1: LinearLayout = view.findViewById(R.id.showComment1)
        var showComment2: LinearLayout = view.findViewById(R.id.showComment2)
        var countVisi: LinearLayout = view.findViewById(R.id.countVisi)
        var subVisi: LinearLayout = view.findViewById(R.id.subVisi)

        var countComment: TextView = view.findViewById(R.id.countComment)
        var subject: TextView = view.findViewById(R.id.subject)
        var detail: TextView = view.findViewById(R.id.detail)
        var date: TextView = view.findViewById(R.id.date)
        var date2: TextView = view.findViewById(R.id.date2)
        var nickname: TextView = view.findViewById(R.id.nickname)
        var email: TextView = view.findViewById(R.id.email)
        var ip: TextView = view.findViewById(R.id.ip)

        var create_nickname: EditText = view.findViewById(R.id.create_nickname)
        var create_email: EditText = view.findViewById(R.id.create_email)
        var create_detail: EditText = view.findViewById(R.id.create_detail)
        var send: Button = view.findViewById(R.id.send)
        var clear: Button = view.findViewById(R.id.clear)
    }

    /**
     * Matches slo so that the insert and remove notifications stay consistent with the list.
     */
    override fun getItemCount(): Int {
        return slo.size
    }
}
