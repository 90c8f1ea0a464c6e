/*
 * Shows a contact page that loads site details from a web service, places one marker on a map and
 * lets the user send a contact form. onCreate wires the drawer and the navigation header, asks for
 * the map asynchronously, checks connectivity, then fetches site details on a background thread
 * and fills the text views on the UI thread. Form fields are prefilled from the stored User in
 * init, then validated into the shared gsobj by checkInputed. callGetSync serializes gsobj and
 * posts it, and the reply decides between updateList's success dialog and an error alert. The
 * header view and user must be assigned in setupNavigationUser during onCreate before the login,
 * logout and form handlers use them.
 */
package com.cv.hatyaiwit.app.contactus

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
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
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.MainActivity
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.aboutus.InfoActivity
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.helper.MapWrapperLayout
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.utils.User
import com.cv.hatyaiwit.app.main.LoginActivity
import com.facebook.login.LoginManager
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.activity_contactus.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONException
import org.json.JSONObject

class ContactusActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
    /**
     * Registered in setupMapMarker; the marker argument is not read, so any info window tap opens
     * InfoActivity.
     */
    override fun onInfoWindowClick(marker: Marker?) {
        val i = Intent(this@ContactusActivity,
                InfoActivity::class.java)
        startActivity(i)
    }

    private var mapWrapperLayout: MapWrapperLayout? = null
    private var mMap: GoogleMap?= null
    private var ggAPIClient: GoogleApiClient?= null
    private var mapFragment: SupportMapFragment? = null
    private lateinit var header: View
    private lateinit var user: User
    /**
     * Holds the last parsed site-detail reply; it stays null when the reply is empty, and then
     * setupDetail is never called.
     */
    var jo: JSONObject? = null
    /**
     * Service name for the contact form post in callGetSync, as opposed to "siteDetail" for the
     * read in runLongTask.
     */
    private val functionName = "contactusAdd"
    /**
     * Reused across submissions; checkInputed overwrites every field it sends before each post.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Shared by runLongTask, which resets it to an empty body, and callGetSync, which fills it
     * with the serialized form.
     */
    private var json = ""
    private val iService: ConnectionServices? = ConnectionServices()
    /**
     * Created in callGetSync just before the request and dismissed by whichever branch handles the
     * reply.
     */
    private var pd: ProgressDialog?=null
    /**
     * Marker and camera target; the same coordinates are written out again in the navigation URI
     * in onCreate, so changing one means changing both.
     */
    private var googlemap = LatLng(7.016467, 100.475672)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contactus)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()


        // Non-null cast: it throws if the layout has no map fragment under this id.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapWrapperLayout = findViewById(R.id.map_relative_layout) as MapWrapperLayout

        // onMapReady arrives later on the main thread; until then mMap is null, so nothing may
        // touch the map before that callback.
        mapFragment!!.getMapAsync(this)
        ggAPIClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build()

        // Either replaces the form with the no-internet message or runs init; setDetail below runs
        // in both cases.
        checkInternetAlert()

        navMap.setOnClickListener {
            // Hands turn-by-turn navigation to another app with the same coordinates as googlemap.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=7.016467,100.475672"))
            startActivity(intent)
        }

        setDetail()
    }

    /**
     * The HTTP call runs in doAsync's background thread, while parsing and view updates go inside
     * uiThread because views are only changed on the main thread.
     */
    private fun setDetail() {
        doAsync {

            val result = runLongTask()

            uiThread {

                if (result.isNotEmpty()) {
                    jo = JSONObject(result)
                }

                // Nothing to show when the site details could not be loaded
                jo?.let { setupDetail(it) }
            }
        }
    }

    /**
     * Each of the four text fields is made visible only when its value is non-empty, so blank
     * entries keep the layout's default visibility. JSONObject.get throws JSONException for a
     * missing key, so the reply must carry name, address, faxphone, email and map.
     */
    fun setupDetail(jo: JSONObject) {
        val getName = jo["name"].toString()
        val getAddress = jo["address"].toString()
        val getFaxPhone = jo["faxphone"].toString()
        val getMail = jo["email"].toString()

        if (getName != "") {
            siteName.visibility = View.VISIBLE
            siteName.text = jo["name"].toString()
        }
        if (getAddress != "") {
            siteAddress.visibility = View.VISIBLE
            siteAddress.text = jo["address"].toString()
        }
        if (getFaxPhone != "") {
            siteFaxPhone.visibility = View.VISIBLE
            siteFaxPhone.text = jo["faxphone"].toString()
        }
        if (getMail != "") {
            siteMail.visibility = View.VISIBLE
            siteMail.text = jo["email"].toString()
        }
        // Loads the image at the "map" URL into mapDesign with disk caching for both source and
        // result.
        Glide.with(this)
                .load(jo["map"].toString())
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(mapDesign)
    }

    /**
     * Sends "siteDetail" with an empty body and returns the raw reply; it is called from
     * setDetail's background thread, and an empty reply means nothing is shown.
     */
    fun runLongTask(): String {
        json = ""
        val httpService = HttpService("siteDetail", json)
        return httpService.execute()
    }

    /**
     * Needs mMap set, so it is only called from onMapReady; zoom 17 matches the camera move there.
     */
    private fun setupMapMarker() {
        Log.e("googlemap", googlemap.toString())
        mMap!!.addMarker(MarkerOptions().position(googlemap).title(""))
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17f))
        mMap!!.setOnInfoWindowClickListener(this)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17f))
        setupMapMarker()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Closes this screen when the stored user is not logged in.
     */
    private fun recheckLogin() {
        user = User(this)
        if (!user.getLogInState()) {
            finish()
        }
    }

    private fun setupNavigationUser() {

        nav_view.setNavigationItemSelectedListener(this)
        // Null tint keeps the menu icons in their own colours.
        nav_view.itemIconTintList = null
        // Index 0 is the first header view; setLoginButton, setLogOut and checkLogin all look up
        // views inside it.
        header = nav_view.getHeaderView(0)

        setLoginButton()
        setLogOut()

        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val i = Intent(this@ContactusActivity,
                    LoginActivity::class.java)
            startActivity(i)
        }
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this@ContactusActivity)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            // Confirming runs logout first, so the header already shows the logged-out state when
            // the toast appears.
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, _ -> dialog.dismiss() }
            builder.show()
        }
    }

    /**
     * Shows exactly one of the two header sections; logout calls this again, which flips the
     * header back to the not-logged-in section.
     */
    private fun checkLogin() {
        user = User(this)
        if (user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }

    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.getUserAvatar())
        Glide
                .with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()

    }

    fun logout() {
        // A login type of "fb" also signs out of the Facebook SDK before the locally stored user
        // data is cleared.
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }

        user.clearUserData()
        checkLogin()
    }

    private fun checkInternetAlert() {
        // When offline, show_status hides the scroll view and init is not run, so the next button
        // gets no listener and the fields stay unfilled.
        if (iService != null && !iService.isInternetConnected(this)) {
            val status = resources.getString(R.string.no_internet)
            show_status(true, status)
        } else {
            init()
        }
    }


    /**
     * Swaps the form scroll view and the status panel; status is only written when the panel is
     * shown.
     */
    private fun show_status(is_show: Boolean, status: String = "") {
        if (is_show) {
            scrollView.visibility = View.GONE
            show_status.visibility = View.VISIBLE
            text_status.text = status

        } else {
            scrollView.visibility = View.VISIBLE
            show_status.visibility = View.GONE
        }
    }

    private fun init() {
        user = User(this)

        val nextButton = findViewById<Button>(R.id.next_btn)
        nextButton!!.setOnClickListener { checkInputed() }

        // A full name containing "Guest" counts as no name: "Guest 12" leaves the field blank.
        val thisUsername = if (!user.getUserFullname().contains("Guest")) user.getUserFullname() else ""

        name.setText(thisUsername)
        tel.setText(user.getUserPhone())
        email.setText(user.getUserEmail())
    }


    /**
     * Clears old errors, copies every field into gsobj, then checks them in order name, address,
     * tel, email, desc. focusView ends at the last failing field: with an empty name and a bad
     * email, focus goes to email. Fax is sent but not checked.
     */
    private fun checkInputed() {
        name.error = null
        address.error = null
        tel.error = null
        email.error = null
        desc.error = null
        gsobj.name = name.text.toString()
        gsobj.address = address.text.toString()
        gsobj.tel = tel.text.toString()
        gsobj.email = email.text.toString()
        gsobj.fax = fax.text.toString()
        gsobj.description = desc.text.toString()
        gsobj.uid = user.getUserId()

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
        if (cancel) {
            // Every failing branch sets both cancel and focusView, so focusView is set whenever
            // cancel is true.
            focusView!!.requestFocus()
        } else {
            callGetSync()
        }
    }

    private fun callGetSync() {

        json = gson.toJson(gsobj)

        // CallWebservice
        val httpService = HttpService(functionName, json)
        // The dialog is dismissed in updateList, which runs only for a reply whose status is
        // "success"; any other reply dismisses it and shows the server's "msg", or the no-internet
        // text when it has none.
        pd = ProgressDialog.show(this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)


        doAsync {
            val result = httpService.execute()

            uiThread {

                // A reply that is not JSON becomes an empty object, which falls into the error
                // branch below with the no-internet text.
                val jo = try { JSONObject(result) } catch (e: JSONException) { JSONObject() }
                if (jo.optString("status") == "success") {
                    updateList(result)
                } else {
                    pd!!.dismiss()
                    AlertDialog.Builder(this@ContactusActivity).setMessage(jo.optString("msg", getString(R.string.no_internet))).setPositiveButton("ตกลง", null).show()
                }
            }
        }
    }


    /**
     * The result argument is not read. The dialog cannot be cancelled, so its only way out is the
     * button, which opens MainActivity and finishes this screen.
     */
    fun updateList(result: String) {
        pd!!.dismiss()
        val builder = AlertDialog.Builder(this)
        builder.setTitle("")
        builder.setCancelable(false)
        builder.setMessage("ส่งข้อมูลเรียบร้อยแล้ว กรุณารอเจ้าหน้าที่ติดต่อกลับ")
        builder.setPositiveButton("ตกลง") { _, _ ->

            val intent = Intent(this@ContactusActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
        val ad = builder.create()
        ad.show()
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this, item.itemId)

        // This class's simple name is ContactusActivity, so the check always passes and the screen
        // finishes after CustomNavigation handles the item.
        if (this.javaClass.simpleName!="MainActivity"){
            this@ContactusActivity.finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun dpToPx(dp: Int): Int {
        val r = resources
        // Converts using the screen density and rounds: 16dp at density 2.0 gives 32px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }

    fun customClickBottom(v: View) {
        // Passes the clicked view's id to CustomNavigationBottom, which chooses what the bottom
        // bar does.
        CustomNavigationBottom(this, v.id)
    }
}
