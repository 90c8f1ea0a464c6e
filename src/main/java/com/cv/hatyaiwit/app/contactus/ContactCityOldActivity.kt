/*
 * Shows a contact form inside a navigation-drawer screen, fills it in from the stored User, checks
 * it, and posts it as JSON. onCreate sets up the drawer and then calls setupNavigationUser, which
 * builds the drawer header and assigns the user field. init and checkInputed read that field
 * later, so setupNavigationUser must run before checkInternetAlert. With no connection, a status
 * panel replaces the form; otherwise init fills the fields and hooks up the next button.
 * checkInputed copies the fields into the shared gsobj, and callGetSync sends it with the progress
 * dialog pd showing; the reply leads to either a success dialog or an error alert.
 */
package com.cv.hatyaiwit.app.contactus

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.MainActivity
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.utils.User
import com.cv.hatyaiwit.app.main.LoginActivity
import com.facebook.login.LoginManager
import com.google.gson.Gson

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_contactus.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("SetTextI18n")
class ContactCityOldActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Assigned by checkLogin (and recheckLogin); any read before setupNavigationUser has run
     * throws because the property is lateinit.
     */
    private lateinit var user: User
    private lateinit var header: View

    /**
     * Shown by callGetSync and dismissed in both reply branches, by updateList or the error path.
     */
    private var pd: ProgressDialog? = null
    /**
     * Passed to HttpService together with the serialized form to choose the remote operation.
     */
    private val functionName = "contactusAdd"
    private var json: String = ""

    /**
     * Reused across submissions; checkInputed overwrites each of its form fields before each
     * check, so values from a failed attempt never carry over.
     */
    private val gsobj = GsonObject()
    private val gson = Gson()


    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contactus)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        // Must come before checkInternetAlert, because init reads user, which checkLogin assigns
        // here.
        setupNavigationUser()

        checkInternetAlert()

    }

    override fun onResume() {
        super.onResume()

    }

    private fun recheckLogin() {
        user = User(this)
        if (!user.getLogInState()) {
            this.finish()
        }
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        }
    }

    /**
     * The positive button logs out and shows a toast; the negative button only closes the dialog.
     */
    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, _ -> dialog.dismiss() }
            builder.show()
        }
    }

    /**
     * Re-reads the stored login state each time, so calling it after logout switches the header
     * back to the not-logged-in panel.
     */
    private fun checkLogin() {
        user = User(this)
        if (user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = LinearLayout.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = LinearLayout.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = LinearLayout.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = LinearLayout.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.getUserAvatar())
        Glide.with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))

        val fullname = header.findViewById<View>(R.id.fullname) as TextView
        fullname.text = user.getUserFullname()
    }

    /**
     * The Facebook session is ended only when the stored login type is "fb". For every type, the
     * local user data is cleared and the header is refreshed.
     */
    fun logout() {
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * Sends the screen down one of two branches: the status panel with no connection, or the form
     * with the next button wired up.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val str = resources.getString(R.string.no_internet)
            show_status(true, str)
        } else {
            init()
        }
    }


    /**
     * Shows either the form or the status panel, never both; str is only used when is_show is
     * true.
     */
    private fun show_status(is_show: Boolean, str: String = "") {
        if (is_show) {
            scrollView.visibility = ScrollView.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = LinearLayout.VISIBLE
            findViewById<TextView>(R.id.text_status).text = str
        } else {
            scrollView.visibility = ScrollView.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = LinearLayout.GONE
        }
    }

    private fun init() {

        next_btn.setOnClickListener { checkInputed() }

        // A stored name containing "Guest" is left out, so a guest must type a name. For example,
        // "Guest 12" gives an empty field.
        val fullname = if ( user.getUserFullname().contains("Guest")) "" else user.getUserFullname()
        name.setText(fullname)

        tel.setText(user.getUserPhone())

        email.setText(user.getUserEmail())


    }

    /**
     * Every check runs even after an earlier one fails, so all errors show at once. Fax is stored
     * but never checked.
     */
    private fun checkInputed() {
        // Reset errors.
        name.error = null
        address.error = null
        tel.error = null
        email.error = null
        desc.error = null

        // Store values from the form.
        gsobj.name = name.text.toString()
        gsobj.address = address.text.toString()
        gsobj.tel = tel.text.toString()
        gsobj.email = email.text.toString()
        gsobj.fax = fax.text.toString()
        gsobj.description = desc.text.toString()
        gsobj.uid = user.getUserId()

        // focusView ends on the last failing field. For example, an empty name plus an email
        // without "@" focuses email, not name.
        var cancel = false
        var focusView: View? = null

        if (TextUtils.isEmpty(gsobj.name)) {
            name.error = getString(R.string.error_field_required)
            focusView = name
            cancel = true
        }


        if (TextUtils.isEmpty(gsobj.address)) {
            address.error = getString(R.string.error_field_required)
            focusView = address
            cancel = true
        }

        if (TextUtils.isEmpty(gsobj.tel)) {
            tel.error = getString(R.string.error_field_required)
            focusView = tel
            cancel = true
        } else if (gsobj.tel!!.length < 8) {
            tel.error = getString(R.string.error_tel)
            focusView = tel
            cancel = true
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(gsobj.email)) {
            email.error = getString(R.string.error_field_required)
            focusView = email
            cancel = true
        } else if (!gsobj.email!!.contains("@") || !gsobj.email!!.contains(".")) {
            email.error = getString(R.string.error_invalid_email)
            focusView = email
            cancel = true
        }

        if (TextUtils.isEmpty(gsobj.description)) {
            desc.error = getString(R.string.error_field_required)
            focusView = desc
            cancel = true
        }


        // cancel is true only when some check set focusView, so focusView is never null in this
        // branch.
        if (cancel) {
            // There was an error; don't send and focus the last
            // form field with an error.
            focusView!!.requestFocus()
        } else {

            callGetSync()

        }
    }

    private fun callGetSync() {

        // Snapshots gsobj at send time; json keeps the last payload sent.
        json = gson.toJson(gsobj)
        val httpService = HttpService(functionName, json)
        pd = ProgressDialog.show(this, "",
                "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)

        // httpService.execute runs off the main thread; the reply is handled inside uiThread so
        // dialogs and pd are touched on the UI thread.
        doAsync {
            val result = httpService.execute()

            uiThread {
                // The success dialog happens only for the status "success"; any other result
                // dismisses pd and shows the server's "msg", or the no-internet text when it has none.
                val jo = try { JSONObject(result) } catch (e: JSONException) { JSONObject() }
                if (jo.optString("status") == "success")
                    updateList(result)
                else {
                    pd!!.dismiss()
                    AlertDialog.Builder(this@ContactCityOldActivity).setMessage(jo.optString("msg", getString(R.string.no_internet))).setPositiveButton("ตกลง", null).show()
                }
            }
        }
    }

    /**
     * The result argument is not read; only the success dialog is shown.
     */
    internal fun updateList(result: String) {
        pd!!.dismiss()

        val builder = AlertDialog.Builder(this)
        builder.setTitle("")
        // Not cancelable, so the only way out is the button, which opens MainActivity and finishes
        // this screen.
        builder.setCancelable(false)
        builder.setMessage("ส่งข้อมูลเรียบร้อยแล้ว กรุณารอเจ้าหน้าที่ติดต่อกลับ")
        builder.setPositiveButton("ตกลง") { dialog, id ->
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
        val ad = builder.create()
        ad.show()


    }

    override fun onBackPressed() {
        // An open drawer takes the back press first; only a closed drawer lets the activity handle
        // back normally.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this, item.itemId)

        // This class is final, so simpleName is always "ContactCityOldActivity". The check
        // therefore always finishes this screen after CustomNavigation handles the item.
        val className = this.javaClass.simpleName

        if (className != "MainActivity") {
            this.finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)

        return true
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Converts dp by screen density and rounds. For example, 16 dp at density 2.0 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    /**
     * Hands the clicked view's id and this activity to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

}
