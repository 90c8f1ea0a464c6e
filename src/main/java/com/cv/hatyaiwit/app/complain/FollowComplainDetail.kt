/*
 * Shows one followed-up complaint from the values in the launching intent, and tells the server it
 * has been read. onCreate fills the text views from the extras. It shows the admin-reply and
 * contact sections only when their text is non-empty, and colours the status by its exact value.
 * It also sets up the map only when both coordinates are present. When the map is ready,
 * onMapReady parses those stored coordinate strings and places one marker there. The read notice
 * is a JSON-serialised GsonObject that HttpService sends off the main thread.
 */
package com.cv.hatyaiwit.app.complain

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.cv.hatyaiwit.app.FullscreenActivity
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.Object.ImageListObject
import com.cv.hatyaiwit.app.library.helper.MapWrapperLayout
import com.cv.hatyaiwit.app.library.service.HttpService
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

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FollowComplainDetail : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    private var ggAPIClient: GoogleApiClient? = null
    private var mMap: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null
    private var mapWrapperLayout: MapWrapperLayout? = null
    /**
     * This is the first camera target; onMapReady centres on it, then replaces it with the
     * complaint's own coordinates.
     */
    private var googlemap: LatLng = LatLng(7.166754, 100.609072)

    /**
     * These keep the raw extra text; an empty string means there is no location, and onCreate then
     * hides the map block.
     */
    private var latitude: String = ""
    private var longitude: String = ""

    private var rs_reply_by_admin: String = ""
    private var rs_tocontact: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must give an action bar; the non-null assertion throws if there is none.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_follow_complain_detail)



        // Every extra is read through intent.extras!!, so starting this activity without extras
        // throws here.
        title = intent.extras!!.getString("title_detail")
        if(intent.extras!!.getString("desc") != ""){ }

        val _id = intent.extras!!.getInt("id")
        val _fn_name = intent.extras!!.getString("fn_name")

        findViewById<TextView>(R.id.subject).text = intent.extras!!.getString("subject")
        findViewById<TextView>(R.id.fullname).text = intent.extras!!.getString("fullname")
        findViewById<TextView>(R.id.address).text = intent.extras!!.getString("address")
        findViewById<TextView>(R.id.tel).text = intent.extras!!.getString("tel")
        findViewById<TextView>(R.id.email).text = intent.extras!!.getString("email")
        findViewById<TextView>(R.id.description).text = intent.extras!!.getString("description")
        findViewById<TextView>(R.id.status).text = intent.extras!!.getString("status")

        // Both values are assigned to non-null String fields and compared with "" below, so the
        // caller must put both keys as strings.
        latitude = intent.extras!!.getString("latitude")
        longitude = intent.extras!!.getString("longitude")

        rs_reply_by_admin = intent.extras!!.getString("reply_by_admin")
        rs_tocontact = intent.extras!!.getString("tocontact")

        // Each optional section is made visible and filled only when its text is non-empty.
        if( rs_reply_by_admin != ""){
            findViewById<LinearLayout>(R.id.ln_reply_by_admin).visibility = View.VISIBLE
            findViewById<TextView>(R.id.reply_by_admin).text = rs_reply_by_admin
        }

        if( rs_tocontact  != ""){
            findViewById<LinearLayout>(R.id.ln_tocontact).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tocontact).text = rs_tocontact
        }

        // The colour comes from an exact string match on the status text. The first two values
        // share orange and the last two share blue. Any other text, including an empty status,
        // falls through to the defaultText colour.
        val status_chk = findViewById<TextView>(R.id.status).text
        if (status_chk == "อยู่ระหว่างการอนุมัติเรื่อง"){
            findViewById<TextView>(R.id.status).setTextColor(Color.rgb(255, 165, 0))
        }
        else if(status_chk == "กำลังดำเนินการ"){
            findViewById<TextView>(R.id.status).setTextColor(Color.rgb(255, 165, 0))
        }
        else if(status_chk == "ดำเนินการเรียบร้อยแล้ว"){
            findViewById<TextView>(R.id.status).setTextColor(Color.GREEN)
        }
        else if(status_chk == "ไม่สามารถดำเนินการได้"){
            findViewById<TextView>(R.id.status).setTextColor(Color.RED)
        }
        else if(status_chk == "รับเรื่องแล้ว"){
            findViewById<TextView>(R.id.status).setTextColor(Color.BLUE)
        }
        else if(status_chk == "แจ้งหน่วยงานที่เกี่ยวข้องแล้ว"){
            findViewById<TextView>(R.id.status).setTextColor(Color.BLUE)
        }
        else{
            findViewById<TextView>(R.id.status).setTextColor(this.resources.getColor(R.color.defaultText))
        }

        // Both coordinates must be non-empty before the map is built, because onMapReady parses
        // them without checking again.
        if(latitude != "" && longitude != "") {
            // The cast needs R.id.map to hold a SupportMapFragment.
            mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
            mapWrapperLayout = findViewById<MapWrapperLayout>(R.id.map_relative_layout)
            // Passing this activity as the callback makes onMapReady run later, once the map is
            // available.
            mapFragment!!.getMapAsync(this)

            ggAPIClient = GoogleApiClient.Builder(this).addApi(LocationServices.API).build()

        }
        else {
            findViewById<LinearLayout>(R.id.map_block).visibility = View.GONE
        }

        // The request carries only fn_name and id; getInt gives 0 if the id extra is missing.
        val gsobj = GsonObject()
        gsobj.fn_name = _fn_name
        gsobj.id = _id

        val Gson_read = Gson().toJson(gsobj)
        val httpService = HttpService("followUpdateRead",Gson_read)
        // execute() runs on an Anko background thread so the network call does not block the UI.
        doAsync {
            // Call Service
            httpService.execute()
            uiThread {
            }
        }

    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // The camera first jumps to the preset point at zoom 17, then moves again to the complaint
        // location below.
        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17f))

        googlemap = LatLng(latitude.toDouble(), longitude.toDouble())
        mMap!!.addMarker(MarkerOptions().position(googlemap).title("สถานที่ร้องทุกข์โดยสังเขป"))

        mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(googlemap, 17f))
        // A tap on the marker's info window is sent to onInfoWindowClick.
        mMap!!.setOnInfoWindowClickListener(this)
    }

    override fun onInfoWindowClick(marker: Marker?) {
    }

    /**
     * Wraps the single URL in a one-item ImageListObject list, stores it as JSON under "images",
     * and opens FullscreenActivity with it.
     */
    private fun showImage(imgUrl: String){
        val intent = Intent(this, FullscreenActivity::class.java)
        intent.putExtra("images",Gson().toJson(listOf(ImageListObject().apply { img = imgUrl })))
        startActivity(intent)
    }

    /**
     * The up arrow closes the activity; every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()  // close this activity and return to previous activity (if there is any)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
