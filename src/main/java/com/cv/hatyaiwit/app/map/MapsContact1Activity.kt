/*
 * Shows one location on a Google map, with a navigation drawer whose header changes with the
 * user's login state. onCreate sets up the drawer and header, asks for the map asynchronously and
 * checks connectivity. The server fetch starts only from onMapReady, so mMap is set before any
 * result is handled. A background HttpService call returns JSON that sets the marker, the camera
 * and the header image. That image is also stored in slo, which is serialized for the fullscreen
 * viewer when the user taps it.
 */
package com.cv.hatyaiwit.app.map

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.aboutus.InfoActivity
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.Object.ImageListObject
import com.cv.hatyaiwit.app.library.adapter.NewsAdapter
import com.cv.hatyaiwit.app.library.helper.MapWrapperLayout
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.cv.hatyaiwit.app.library.utils.User
import com.cv.hatyaiwit.app.main.FullscreenInternalActivity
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

import kotlinx.android.synthetic.main.activity_maps_contact1.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * Acts as its own listener for drawer item selection, the map-ready callback and marker
 * info-window clicks.
 */
class MapsContact1Activity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {


    private lateinit var mapFragment: SupportMapFragment
    private var ggAPIClient: GoogleApiClient? = null
    private var mapWrapperLayout: MapWrapperLayout? = null
    private lateinit var header: View
    private lateinit var user: User

    private lateinit var wa: NewsAdapter
    private var lm: LinearLayoutManager? = null
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    private var isLoadMore: Boolean = false

    private var start = 0

    protected var LOG = "MapsActivity"
    protected var fn_name = "temple_plan"

    var jo: JSONObject? = null
    /**
     * Null until onMapReady runs; setupMapMarker dereferences it with !!, and callGetSync is
     * started only from onMapReady.
     */
    private var mMap: GoogleMap? = null

    /**
     * Starting camera target, used until setupMapMarker replaces it with the server's lat and lng.
     */
    private var googlemap = LatLng(7.198114, 100.361487)
    private var alist: ArrayList<String>? = null

    private var gsobj = GsonObject()
    private var gson = Gson()
    /**
     * Page size sent with the request by initSync and compared against the returned count in
     * updateList.
     */
    private var maxRows = 10
    private var json = ""
    private val iService = ConnectionServices()

    /**
     * Images handed to FullscreenInternalActivity as JSON; setupMapMarker appends to it on each
     * call.
     */
    private val slo = ArrayList<ImageListObject>()

    /**
     * Opens InfoActivity for any marker, without reading which marker was tapped.
     */
    override fun onInfoWindowClick(marker: Marker?) {
        val i = Intent(this, InfoActivity::class.java)
        startActivity(i)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps_contact1)

        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)

        // Called after the listener is added so the toolbar icon matches the drawer's current open
        // or closed state.
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()

        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        this.mapWrapperLayout = findViewById(R.id.map_relative_layout)
        // The map arrives later through onMapReady, which starts the data fetch.
        mapFragment.getMapAsync(this)

        ggAPIClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build()

        // Offline, this shows only the not-found panel; online, init hides both panels until the
        // fetch finishes.
        checkInternetAlert();
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        // Header at index 0 holds the login and logout widgets; it must be assigned before the
        // three calls below read it.
        header = nav_view.getHeaderView(0)

        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        val login = header.findViewById<View>(R.id.login) as Button
        login.setOnClickListener {
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        }
    }

    private fun setLogOut() {
        val logout = header.findViewById<View>(R.id.logout) as TextView
        logout.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            // Clears the session through logout() and then shows a short toast.
            builder.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, which ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    private fun checkLogin() {
        // user is lateinit and is first assigned here, so logout() depends on checkLogin having
        // run during onCreate.
        user = User(this)
        // The not_login and loged_in groups are always set to opposite visibility.
        if (user.getLogInState()) {
            header.findViewById<View>(R.id.not_login).visibility = View.GONE
            header.findViewById<View>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<View>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<View>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        val avatar = header.findViewById<View>(R.id.avatar) as CircleImageView
        Log.e("userAvatar", user.getUserAvatar())
        Glide.with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(avatar)

        val fullname = header.findViewById<View>(R.id.fullname) as TextView
        fullname.text = user.getUserFullname()
    }

    fun logout() {
        // Facebook logins are also signed out through the SDK; other login types are cleared only
        // from local user data.
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        // Runs again so the header switches back to the logged-out group.
        checkLogin()
    }

    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
                val no_msg = this.resources.getString(R.string.no_internet)
                show_status(true, no_msg)
        } else {
                init()
        }
    }

    /**
     * Shows the not_found panel when is_show is true and hides it otherwise.
     */
    private fun show_status(is_show: Boolean, message: String = "") {
        if (is_show) {
            findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
        }
    }

    private fun init() {
        // "both" matches neither named branch, so it hides both panels while the fetch is pending.
        showMap("both")
    }

    // Any mode other than "map" or "not_found" hides both panels
    internal fun showMap(mode: String) {
        when (mode) {
            "map" -> {
                findViewById<LinearLayout>(R.id.show_map).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
            }

            "not_found" -> {
                findViewById<LinearLayout>(R.id.show_map).visibility = View.GONE
                findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
            }

            else -> {
                findViewById<LinearLayout>(R.id.show_map).visibility = View.GONE
                findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
            }
        }

    }

    /**
     * Any state other than "show" hides the bar; ?. skips the call when the layout has no
     * progressBar.
     */
    private fun toggleProcessing(state: String) {
        if (state == "show") {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Zoom 17 on the starting coordinates is applied before the server location is known.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17.0f))
        callGetSync()
    }

    private fun callGetSync() {
        toggleProcessing("show")
        // runLongTask does network work off the main thread; all view changes are made inside
        // uiThread.
        doAsync {
            val result = runLongTask()

            uiThread {
                toggleProcessing("hide")
                // A non-empty response reveals the map panel and is parsed; an empty one shows the
                // not-found panel.
                if (result.length > 0) {
                    showMap("map")
                    jo = JSONObject(result)
                    setupMapMarker(jo!!)
                } else {
                    showMap("not_found")
                }
            }
        }
    }

    internal fun setupMapMarker(jo: JSONObject) {
        googlemap = LatLng(jo.get("lat").toString().toDouble(), jo.get("lng").toString().toDouble())
        mMap!!.addMarker(MarkerOptions().position(googlemap).title(jo.get("subject").toString()))
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17.0f))
        // Clicks on this marker's info window go to onInfoWindowClick.
        mMap!!.setOnInfoWindowClickListener(this)

        Glide.with(this)
                .load(jo.get("img").toString())
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(findViewById<ImageView>(R.id.map_image))

        val aItem = ImageListObject()
        aItem.img = jo.get("img").toString()
        // Each call adds another entry, so the list grows if the marker is set up more than once.
        slo.add(aItem)

        findViewById<ImageView>(R.id.map_image).setOnClickListener {
            openImage()
        }
    }

    private fun openImage() {
        val intent = Intent(this, FullscreenInternalActivity::class.java)
        intent.putExtra("images", getDataToString())
        // Position 0 tells the viewer to open at the first image in the list.
        intent.putExtra("position", 0)
        startActivity(intent)
    }

    /**
     * Also overwrites the json field with the serialized image list.
     */
    fun getDataToString(): String {
        gson = Gson()
        json = gson.toJson(slo)
        Log.e("getDataToString", json)
        return json
    }

    /**
     * Runs on the doAsync background thread and returns the raw response; callGetSync treats an
     * empty string as no data.
     */
    internal fun runLongTask(): String {
        json = initSync()
        val http = HttpService(fn_name, "")
        return http.execute()
    }

    /**
     * Builds the paging request body from the current start and maxRows.
     */
    private fun initSync(): String {
        gsobj.start = start
        gsobj.rows = maxRows
        return gson.toJson(gsobj)
    }

    private fun updateList(result: String) {
        Log.e("updateList", "updateList")

        toggleProcessing("hide")
        val jsObj = JSArrayObject(result)

        alist = jsObj.jsObject
        wa.addDataArray(alist!!)

        // Only a full page advances paging: 10 rows returned with start 0 sets start to 1, while 7
        // rows leave start at 0.
        if (null != alist && alist!!.size == maxRows) {
            start++
            isLoadMore = false
        }

        // Shows the no-data status only when the first page is empty and the adapter holds
        // nothing.
        if (start == 0 && wa.itemCount == 0)
            show_status(true, "ไม่พบข้อมูล")

    }

    private fun refreshItems() {
        // Paging is reset and the adapter emptied before callGetSync fetches again.
        start = 0
        wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
    }

    public override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    public override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        CustomNavigation(this, id)
        // Here the simple name is MapsContact1Activity, so the activity always finishes after
        // handing the item to CustomNavigation.
        if (javaClass.getSimpleName() != "MainActivity") {
            finish()
        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

}
