/*
 * Lets the user pick a point by panning a Google map and returns the camera's centre to the
 * caller. onCreate starts a location-settings check, loads the map asynchronously and builds the
 * location client, which onStart connects and onStop disconnects. Once settings are satisfied
 * (directly, or after the resolution dialog reported in onActivityResult) or permission is
 * granted, getCurrentLocation reads the last known fix and starts a polling thread that centres
 * the camera there once. Each camera movement callback rewrites txt_location and the label, and
 * Send returns the camera target as latitude and longitude string extras.
 */
package com.cv.hatyaiwit.app.map

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

class MapsActivity : FragmentActivity(), OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private var mapFragment: SupportMapFragment? = null
    var ggAPIClient: GoogleApiClient? = null

    private var mMap: GoogleMap? = null
    var myLocation: Location? = null

    /**
     * Empty until updateMapPin first runs; Send does nothing while it is empty.
     */
    private var txt_location = ""
    var LOG: String = "MapsActivity"

    private val REQUEST_CHECK_SETTINGS = 1

    private val LOCATION_REQUEST_CODE = 200
    private var progress: ProgressDialog? = null


    private var gsobj: GsonObject? = null
    private var gson: Gson? = null

    /**
     * Set by update after the camera has been centred; it ends the polling loop in updateView, so
     * the camera jumps to the fix once and later panning is not overridden.
     */
    private var isUpldate:Boolean = false

    private var json: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        txt_location = ""


        progress = ProgressDialog(this)

        initButton()

        displayLocationSettingsRequest(this)

        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment!!.getMapAsync(this)


        ggAPIClient = GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build()


    }

    private fun initButton() {
        val bt_send = findViewById<View>(R.id.send) as Button

        bt_send.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                // txt_location is only filled by updateMapPin, which itself needs mMap, so this
                // guard also ensures mMap is set before it is dereferenced below.
                if (txt_location != "") {
                    gsobj = GsonObject()

                    gson = Gson()
                    gsobj?.latitude = mMap!!.cameraPosition.target.latitude.toString()
                    gsobj?.longtitude = mMap!!.cameraPosition.target.longitude.toString()

                    json = gson!!.toJson(gsobj)

                    sendDataBack()

                }
            }
        })

        val bt_cancel = findViewById<View>(R.id.cancel) as Button
        bt_cancel.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View) {
                // Cancel returns RESULT_CANCELED with an intent carrying no extras.
                var returnIntent = Intent()
                setResult(RESULT_CANCELED, returnIntent)
                finish()
            }
        })
    }

    override fun onStart() {
        // The client is built in onCreate, so it is non-null here.
        ggAPIClient!!.connect()
        super.onStart()
    }

    override fun onStop() {
        // Disconnects only when a connection was actually established.
        if (ggAPIClient!!.isConnected) {
            ggAPIClient!!.disconnect()

        }
        super.onStop()
    }

    /**
     * Reached when location settings are satisfied, either from the settings callback or from
     * onActivityResult.
     */
    private fun init() {
        Log.i(LOG, "init")
        getCurrentLocation()
    }

    /**
     * The connection callbacks are empty; instead of waiting for onConnected, the polling thread
     * in updateView keeps retrying getLastLocation until it gets a fix.
     */
    override fun onConnected(bundle: Bundle?) {}


    override fun onConnectionSuspended(cause: Int) {}

    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    /**
     * Called when the map is ready: registers the camera listeners and
     * asks for the location permission if it has not been granted yet.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap?.setOnCameraIdleListener(this)
        mMap?.setOnCameraMoveStartedListener(this)
        mMap?.setOnCameraMoveListener(this)
        mMap?.setOnCameraMoveCanceledListener(this)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is requested only when no rationale is needed, which is the case on a
            // first request or after the user chose not to be asked again; in the rationale case
            // nothing is requested.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST_CODE)
            }
        }

    }

    /**
     * Copies the fields of gsobj, which the Send handler fills just before this call, into string
     * extras named latitude and longitude, then closes the activity with RESULT_OK.
     */
    private fun sendDataBack() {


        val returnIntent = Intent()

        returnIntent.putExtra("latitude", gsobj?.latitude)
        returnIntent.putExtra("longitude", gsobj?.longtitude)

        setResult(Activity.RESULT_OK, returnIntent)
        finish()//finishing activity
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != LOCATION_REQUEST_CODE) return

        // An empty grantResults array means the request was interrupted, so it is treated as not
        // granted.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getCurrentLocation()
        }
    }

    /**
     * The start, move and idle callbacks all refresh the label, so it tracks the centre during a
     * pan and settles on the final position; a cancelled move leaves the last value shown.
     */
    override fun onCameraIdle() {
        updateMapPin()
    }

    override fun onCameraMoveCanceled() {
    }

    override fun onCameraMove() {
        updateMapPin()
    }

    override fun onCameraMoveStarted(reason: Int) {
        updateMapPin()
    }

    private fun updateMapPin() {

        // Formats the text as "lat,lng" from the camera centre, e.g. "7.0,100.5".
        txt_location = mMap!!.cameraPosition.target.latitude.toString() + "," + mMap!!.cameraPosition.target.longitude.toString()

        val txt = findViewById<View>(R.id.location)as TextView

        txt.setText(txt_location)
    }

    internal fun update() {

        // Reached only from the polling task, after it has checked on the UI thread that
        // myLocation is non-null.
        val curPos = LatLng(myLocation!!.latitude, myLocation!!.longitude)

        // Centres the camera on the fix at zoom 17, a street-level view.
        mMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(curPos, 17f))

        isUpldate = true

        // Sets txt_location right away, so Send works even before a camera callback fires.
        updateMapPin()

    }
    private fun updateView() {

        // Polls every 2 seconds on the UI thread until the camera has been moved to the current
        // location or the activity is destroyed
        val t = object : Thread() {
            override fun run() {
                Log.i(LOG, "run : is running.")
                // Each pass posts its work to the UI thread and then sleeps, so the map and
                // myLocation are only touched on the UI thread and the check repeats about every 2
                // seconds.
                while (!isUpldate && !isDestroyed) {
                    runOnUiThread {
                        if (myLocation != null) {
                            Log.i(LOG, "run : update.")

                            update()

                        } else {
                            Log.i(LOG, "run : myLocation = null.")
                            if (ContextCompat.checkSelfPermission(this@MapsActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {

                                // Retries the read because the first read in getCurrentLocation
                                // may return null when no fix is cached yet; the next pass then
                                // centres the camera.
                                myLocation = LocationServices.FusedLocationApi.getLastLocation(ggAPIClient)

                                Log.i(LOG, "run : get myLocation")
                            }

                        }

                    }
                    try {
                        Thread.sleep(2000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }

                }
            }
        }

        t.start()
    }

    private fun getCurrentLocation() {
        Log.i(LOG, "getCurrentLocation")
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // The last cached fix, which may be null; updateView copes with that by polling.
            myLocation = LocationServices.FusedLocationApi.getLastLocation(ggAPIClient)

            Log.i(LOG, "myLocation : success." + myLocation)
            // Enabling the my-location layer needs the location permission, which is why this sits
            // inside the permission check.
            mMap?.isMyLocationEnabled = true

            updateView();

        } else {
            Log.i(LOG, "myLocation : fail.")
        }


    }
    /**
     *
     * get gps enabled
     */
    private fun displayLocationSettingsRequest(context: Context) {
        // A separate client from ggAPIClient, used only for this settings check.
        val googleApiClient = GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build()
        googleApiClient.connect()

        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // Both intervals are in milliseconds (10 s normal, 5 s fastest); the request only
        // describes which settings are needed and subscribes to no updates.
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 5000
        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

        // Asks for the dialog form that has no "never" option.
        builder.setAlwaysShow(true)

        val result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
        result.setResultCallback { result ->
            val status = result.status
            // SUCCESS goes straight to init. RESOLUTION_REQUIRED opens the system dialog, whose
            // answer comes back in onActivityResult. SETTINGS_CHANGE_UNAVAILABLE only logs, so no
            // location is read and the user must pan by hand.
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> {
                    Log.i(LOG, "All location settings are satisfied.")
                    init()
                }
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {

                    Log.i(LOG, "Location settings are not satisfied. Show the user a dialog to upgrade location settings ")

                    try {

                        status.startResolutionForResult(this@MapsActivity, REQUEST_CHECK_SETTINGS)
                    } catch (e: IntentSender.SendIntentException) {

                        Log.i(LOG, "PendingIntent unable to execute request.")
                    }

                }
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> Log.i(LOG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.")
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code closes the activity; a declined settings dialog leaves the map
        // open without centring it.
        when (requestCode) {
            REQUEST_CHECK_SETTINGS ->

                when (resultCode) {
                    Activity.RESULT_OK -> {

                        Log.i(LOG, "User agreed to make required location settings changes.")
                        init()
                    }
                    Activity.RESULT_CANCELED -> {
                        Log.i(LOG, "User choose not to make required location settings changes.")
                    }
                }
            else -> finish()
        }
    }
}
