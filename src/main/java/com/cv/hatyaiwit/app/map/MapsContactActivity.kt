/*
 * Shows one contact location on a Google Map inside a navigation-drawer screen whose header
 * reflects the stored login state. onCreate wires the drawer, fills the header from User, and
 * requests the map asynchronously. If the device has a connection, it hides both the map and
 * not-found panels until data arrives. When the map is ready, it centers on a default point and
 * fetches the location in the background through HttpService. Back on the UI thread it shows
 * either the map panel with a marker and image, or the not-found panel. The marker image is kept
 * in slo so that tapping it opens a fullscreen viewer, which receives that list as JSON.
 */
package com.cv.hatyaiwit.app.map

import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.content.Intent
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

import java.util.ArrayList

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class MapsContactActivity : AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        OnMapReadyCallback,
        GoogleMap.OnInfoWindowClickListener {
    /**
     * Null until onMapReady assigns it. callGetSync is started from onMapReady after this
     * assignment, so the non-null assertions in setupMapMarker rely on that order.
     */
    private var mMap: GoogleMap? = null
    private var isLoadMore = false
    private var visibleItemCount: Int = 0
    private var totalItemCount: Int = 0
    private var pastVisiblesItems: Int = 0
    /**
     * Page offset that initSync copies into the request object together with maxRows. updateList
     * advances it by one when a full page arrives.
     */
    private var start = 0
    private var lm: LinearLayoutManager? = null
    private var alist: ArrayList<String>? = null
    protected var LOG = "MapsActivity"
    protected var fn_name = "contactusLocation"
    private lateinit var wa: NewsAdapter
    private lateinit var header: View
    private lateinit var user: User
    private var mapWrapperLayout: MapWrapperLayout? = null
    private var mapFragment: SupportMapFragment? = null
    private var ggAPIClient: GoogleApiClient? = null
    /**
     * Default camera center for the first frame. setupMapMarker replaces it with the parsed
     * coordinates.
     */
    private var googlemap = LatLng(7.016467, 100.475672)
    /**
     * Reused for every request, and initSync overwrites its start and rows each time.
     */
    private val gsobj = GsonObject()
    private var gson = Gson()
    private var json: String = ""
    private var maxRows: Int = 10
    private val iService = ConnectionServices()
    var jo: JSONObject? = null
    /**
     * Image entries for the fullscreen viewer. Each setupMapMarker call appends one, so repeated
     * loads accumulate entries.
     */
    private val slo = ArrayList<ImageListObject>()


    /**
     * Registered in setupMapMarker. The tapped marker is not inspected, so any info window opens
     * InfoActivity.
     */
    override fun onInfoWindowClick(marker: Marker?) {
        val i = Intent(this, InfoActivity::class.java)
        startActivity(i)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps_contact)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        val toggle = ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()
        val navigationView = findViewById(R.id.nav_view) as NavigationView
        navigationView.setNavigationItemSelectedListener(this)
        setupNavigationUser()
        // The cast throws at runtime if R.id.map is not a SupportMapFragment.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapWrapperLayout = findViewById(R.id.map_relative_layout) as MapWrapperLayout
        // onMapReady arrives later and starts the fetch itself, separately from the connectivity
        // check at the end of onCreate.
        mapFragment!!.getMapAsync(this)
        ggAPIClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build()
        checkInternetAlert()
    }

    fun customClickBottom(v: View) {
        CustomNavigationBottom(this, v.id)
    }

    /**
     * header must be assigned before the three calls below, because each reads it and it is
     * lateinit.
     */
    private fun setupNavigationUser() {
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        findViewById<NavigationView>(R.id.nav_view).itemIconTintList = null
        header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val i = Intent(this@MapsContactActivity, LoginActivity::class.java)
            this@MapsContactActivity.startActivity(i)
        }
    }

    /**
     * The positive button logs out and then shows a toast. The negative button only closes the
     * dialog.
     */
    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this@MapsContactActivity)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน") { dialog, which ->
                logout()
                Toast.makeText(this@MapsContactActivity.applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
                    .setNegativeButton("ยกเลิก") { dialog, which ->
                        dialog.dismiss()
                    }
            builder.show()
        }
    }

    /**
     * Builds a fresh User on every call, so calling it again after logout re-reads the cleared
     * state and swaps the header panels.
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
        Glide.with(this).load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))
        val full_name = header.findViewById<TextView>(R.id.fullname)
        full_name.text = user.getUserFullname()
    }

    /**
     * The Facebook session is ended only for the "fb" login type. Local data is cleared in every
     * case, and then checkLogin refreshes the header.
     */
    fun logout() {
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * Without a connection, the not-found panel is shown. Otherwise init hides both panels until
     * the fetch finishes.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val txt_error = resources.getString(R.string.no_internet)
            show_status(true, txt_error)
        } else {
            init()
        }
    }

    /**
     * Only the not_found panel's visibility changes here.
     */
    private fun show_status(is_show: Boolean, message: String = "") {
        if (is_show) {
            findViewById<LinearLayout>(R.id.not_found).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.not_found).visibility = View.GONE
        }
    }

    private fun init() {
        showMap("both")
    }

    /**
     * "map" shows the map and hides not_found, and "not_found" does the reverse. Any other value,
     * such as "both" from init, hides both panels.
     */
    fun showMap(state: String) {
        when (state) {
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
     * Any string other than "show" hides the progress bar. The safe call skips layouts without
     * R.id.progressBar.
     */
    private fun toggleProcessing(s: String) {
        if (s == "show") {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Zoom 17 on the default point, so the map has a view before the fetched coordinates
        // arrive.
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17f))
        callGetSync()
    }

    /**
     * The spinner is shown before the background work and hidden on the UI thread whatever the
     * result. An empty response string leads to the not-found panel.
     */
    private fun callGetSync() {
        toggleProcessing("show")
        doAsync {
            val result = runLongTask()
            uiThread {
                toggleProcessing("hide")
                if (result.isNotEmpty()) {
                    showMap("map")
                    // The response is parsed and placed on the map on the UI thread because it
                    // touches the map and views. An empty result shows the not-found panel instead.
                    this@MapsContactActivity.jo = JSONObject(result)
                    setupMapMarker(this@MapsContactActivity.jo!!)
                } else {
                    showMap("not_found")
                }
            }
        }
    }

    fun setupMapMarker(jo: JSONObject) {
        googlemap = LatLng(jo.get("lat").toString().toDouble(), jo.get("lng").toString().toDouble())
        Log.e("googlemap", googlemap.toString())
        mMap!!.addMarker(MarkerOptions().position(googlemap).title(jo.get("subject").toString()))
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17f))
        // Set here, once a marker with a title exists, so its info window can route to
        // onInfoWindowClick.
        mMap!!.setOnInfoWindowClickListener(this)
        Glide.with(this@MapsContactActivity)
                .load(jo.get("img").toString())
                .crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(findViewById<ImageView>(R.id.map_image))
        // The same image URL is recorded in slo so the fullscreen viewer can show what the
        // ImageView shows.
        val s = ImageListObject()
        s.setImg(jo.get("img").toString())
        slo.add(s)
        findViewById<ImageView>(R.id.map_image).setOnClickListener {
            this.openImage()
        }
    }

    /**
     * Position 0 points at the first entry of the serialized slo list.
     */
    private fun openImage() {
        val intent = Intent(this, FullscreenInternalActivity::class.java)
        intent.putExtra("images", getDataToString())
        intent.putExtra("position", 0)
        startActivity(intent)
    }

    /**
     * Serializes the whole slo list and also stores the result in the json field.
     */
    fun getDataToString(): String {
        gson = Gson()
        json = gson.toJson(slo)
        Log.e("getDataToString", json)
        return json
    }

    /**
     * Runs on the background thread from doAsync and blocks on HttpService.execute for fn_name.
     * The returned string is handed to callGetSync unchanged.
     */
    fun runLongTask(): String {
        json = this.initSync()
        val task = HttpService(this@MapsContactActivity.fn_name, "")
        return task.execute()
    }

    /**
     * With start 0 and maxRows 10, this sets gsobj to start 0 and rows 10 and returns Gson's JSON
     * for it.
     */
    private fun initSync(): String {
        gsobj.start = this@MapsContactActivity.start
        gsobj.rows = this@MapsContactActivity.maxRows
        return gson.toJson(gsobj)
    }

    /**
     * Parses a JSON array, appends it to the adapter, and decides paging from the count.
     */
    private fun updateList(result: String) {
        Log.e("updateList", "updateList")
        toggleProcessing("hide")

        val jsObj = JSArrayObject(result)
        alist = jsObj.jsObject

        this@MapsContactActivity.wa.addDataArray(alist!!)
        // A short page means no more data, so start stays put. Exactly maxRows items moves to the
        // next page; for example, 10 rows move start from 0 to 1, while 7 rows leave it at 0.
        if (alist?.size != maxRows) {

        } else {
            this@MapsContactActivity.start++
            this@MapsContactActivity.isLoadMore = false
        }
        // Only on the first page with an empty adapter is the not-found status shown.
        if (this@MapsContactActivity.start == 0) {
            if (this@MapsContactActivity.wa.itemCount == 0) {
                this.show_status(true, "ไม่พบข้อมูล")
            }
        }

    }

    /**
     * Resets paging and empties the adapter before refetching, so the new first page is not
     * appended after old rows.
     */
    private fun refreshItems() {
        this@MapsContactActivity.start = 0
        this@MapsContactActivity.wa.clearDataArray()
        callGetSync()
        onItemsLoadComplete()
    }

    private fun onItemsLoadComplete() {
    }

    /**
     * An open drawer consumes the back press. Only a closed drawer lets the activity handle back
     * normally.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * CustomNavigation handles the chosen item. This activity's simple name is never
     * "MainActivity", so it always finishes before closing the drawer, and returning true marks
     * the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        val mClassName = javaClass.simpleName
        if (mClassName != "MainActivity") {
            finish()
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }
}
