/*
 * Lets the user fill in a new webboard topic, checks the form, sends it as JSON through
 * HttpService on a background thread and shows the server's reply in a dialog whose button opens
 * WebboardActivity. The flow runs onCreate, then setup_progress, then init, which registers the
 * button listeners. A send click captures the four fields into the send* properties, validates
 * them and calls callSyncGet. That runs runLongTask off the UI thread (initSync to JSON to
 * HttpService) and hands the result back to showMess or a toast. The class also wires the
 * navigation drawer and the bottom navigation to the shared CustomNavigation helpers.
 */
package com.cv.hatyaiwit.app.webboard

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
import com.cv.hatyaiwit.app.library.service.HttpService
import com.google.gson.Gson

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class TopicActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private lateinit var progress: ProgressDialog
    /**
     * One instance is reused for every send; initSync overwrites all four fields each time before
     * serializing.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Passed to HttpService together with the JSON body on every send.
     */
    private val fn_name = "addTopic"
    /**
     * Holds the last payload built; only runLongTask writes it, on the worker thread.
     */
    private var json: String = ""
    /**
     * These four are written on the UI thread by the send listener and read later by initSync on
     * the background thread started right after.
     */
    var sendSubject: String = ""
    var sendNickname: String = ""
    var sendEmail: String = ""
    var sendDetail: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topic)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The toggle ties the drawer to the toolbar's menu icon; syncState runs after the listener
        // is added so the icon matches the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout), toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        setup_progress()

        init()
    }

    /**
     * Not cancelable, so the user cannot dismiss it; it stays until the reply comes. It must be
     * built before init registers the send listener, because progress is lateinit.
     */
    private fun setup_progress(){
        progress = ProgressDialog(this)
        with(progress)
        {
            setCancelable(false)
            setTitle("กำลังส่งข้อมูล")
            setMessage("กรุณารอสักครู่... ")
            isIndeterminate = true
        }
    }

    /**
     * After a send, each outcome dismisses the dialog once: showMess on a non-empty reply and the
     * toast branch on an empty one.
     */
    private fun showProgress(boo: Boolean){
        if(boo){
            progress.show()
        } else {
            progress.dismiss()
        }
    }

    /**
     * Only checks that '@' and '.' appear somewhere, in any order: "a.b@c" passes, while "" and
     * "abc" fail.
     */
    private fun isEmailValid(email: String): Boolean {
        return email.contains("@") && email.contains(".")
    }

    private fun init() {

        findViewById<Button>(R.id.clear).setOnClickListener {

            findViewById<EditText>(R.id.create_subject).setText("")
            findViewById<EditText>(R.id.create_detail).setText("")
            findViewById<EditText>(R.id.create_nickname).setText("")
            findViewById<EditText>(R.id.create_email).setText("")

        }

        findViewById<Button>(R.id.send).setOnClickListener {
            // Reset errors.
            findViewById<EditText>(R.id.create_subject).error = null
            findViewById<EditText>(R.id.create_nickname).error = null
            findViewById<EditText>(R.id.create_email).error = null
            findViewById<EditText>(R.id.create_detail).error = null

            // Store values at the time of the send attempt.
            sendSubject = findViewById<EditText>(R.id.create_subject).text.toString()
            sendNickname = findViewById<EditText>(R.id.create_nickname).text.toString()
            sendEmail = findViewById<EditText>(R.id.create_email).text.toString()
            sendDetail = findViewById<EditText>(R.id.create_detail).text.toString()

            // All four checks run even after one fails, so every bad field gets its error.
            // focusView ends on the last failing field in check order; with subject and detail
            // both empty, focus goes to detail.
            var cancel = false
            var focusView: View? = null

            if (TextUtils.isEmpty(sendSubject)) {
                findViewById<EditText>(R.id.create_subject).error = getString(R.string.error_field_required)
                focusView = findViewById<EditText>(R.id.create_subject)
                cancel = true
            }

            if (TextUtils.isEmpty(sendNickname)) {
                findViewById<EditText>(R.id.create_nickname).error = getString(R.string.error_field_required)
                focusView = findViewById<EditText>(R.id.create_nickname)
                cancel = true
            }

            // Check for a valid email address.
            if (!isEmailValid(sendEmail)) {
                findViewById<EditText>(R.id.create_email).error = getString(R.string.error_invalid_email)
                focusView = findViewById<EditText>(R.id.create_email)
                cancel = true
            }

            if (TextUtils.isEmpty(sendDetail)) {
                findViewById<EditText>(R.id.create_detail).error = getString(R.string.error_field_required)
                focusView = findViewById<EditText>(R.id.create_detail)
                cancel = true
            }

            if (cancel) {
                // There was an error; don't send and focus the last
                // form field with an error.
                focusView?.requestFocus()
            } else {
                // The dialog is shown before the request starts and cannot be cancelled, so the
                // form cannot be sent twice while a request is running.
                showProgress(true)
                callSyncGet()
            }

        }

    }

    /**
     * Copies the values captured at click time into gsobj and returns them as Gson JSON; only
     * runLongTask calls it.
     */
    private fun initSync(): String{
        gsobj.subject = sendSubject
        gsobj.nickname = sendNickname
        gsobj.email = sendEmail
        gsobj.detail = sendDetail
        //READY TO SEND
        return gson.toJson(gsobj)
    }

    /**
     * Builds the payload and blocks on HttpService.execute; callSyncGet calls it inside doAsync so
     * the wait happens off the UI thread.
     */
    internal fun runLongTask(): String{
        json = initSync()
        var httpService = HttpService(fn_name,json)
        return httpService.execute()
    }

    private fun callSyncGet() {
        // Anko's uiThread runs its block only while the activity reference is still alive, so a
        // reply that arrives after the activity is gone is dropped.
        doAsync {
            val result = runLongTask()
            // An empty response (no network or an error status) dismisses the progress dialog too
            // and says the send failed, so the form can be sent again.
            uiThread { act ->
                if (result.length>0){
                    showMess(result)
                } else {
                    showProgress(false)
                    Toast.makeText(this@TopicActivity, R.string.no_internet, Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * Called on the UI thread with the raw response. JSONObject throws if the text is not JSON,
     * and get throws if "status" or "msg" is absent.
     */
    internal fun showMess(message: String) {
        showProgress(false)
        val jo = JSONObject(message)
        val status = jo.get("status").toString()
        val msg = jo.get("msg").toString()
        // The dialog cannot be cancelled, so only the positive button closes it. That button
        // starts WebboardActivity, but this activity is not finished here.
        var builder: AlertDialog.Builder = AlertDialog.Builder(this);

        builder.setTitle("");
        builder.setCancelable(false)
        builder.setMessage(msg);
        builder.setPositiveButton("ตกลง") { dialog,which ->
            val intent = Intent(this@TopicActivity, WebboardActivity::class.java)
            startActivity(intent)
        }

        var ad:AlertDialog = builder.create();
        ad.show();


    }

    public override fun onBackPressed() {

        // Back closes an open drawer first; the default back behaviour runs only when the drawer
        // is already closed.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }

    }

    public override fun onNavigationItemSelected(item: MenuItem): Boolean {


        // CustomNavigation receives the chosen item id. The name check that follows compares this
        // class's simple name, "TopicActivity", so this activity always finishes after navigating.
        CustomNavigation(this,item.getItemId())

        if(this.javaClass.simpleName != "MainActivity"){
            this.finish()
        }

        // Still runs after finish(), because finish only schedules the activity to close.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)

        return true
    }

    /**
     * Has the public (View) signature that an XML onClick handler needs, and forwards the clicked
     * view's id to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this,v.getId())
    }

    /**
     * Scales dp by the display density and rounds; for example, 16 dp at density 2.0 gives 32 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
}
