/*
 * Shows one contact's details. It reads an id and a request name from the launching intent, turns
 * the id into JSON, and fetches the record on a background thread through HttpService. It then
 * fills the subject, position, phone and mobile rows and loads the picture with Glide. A spinner
 * replaces the detail view until the response arrives. The phone icons place a direct call, wired
 * at once if CALL_PHONE is already granted, or after the permission dialog returns a grant.
 */
package com.cv.hatyaiwit.app.contact

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.LightingColorFilter
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.service.HttpService
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_contact_detail.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class ContactDetailActivity : AppCompatActivity() {

    private var id: Int = 0
    var fn_name="callDetail"
    /**
     * Request code that links the requestPermissions call in detail to the check in
     * onRequestPermissionsResult.
     */
    private val PERMISSIONS_REQUEST_CALL_PHONE = 111
    private var gsobj = GsonObject()
    var json =""
    /**
     * Both numbers are read by the click listeners only when tapped, so the values set in detail
     * are the ones that get dialled.
     */
    private var telephone = ""
    private var mobilephone = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_detail)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        init()

    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * true hides the details and shows the spinner; false does the reverse.
     */
    fun showProgress(isShow: Boolean) {
        if (!isShow) {
            show_detail.visibility = View.VISIBLE

            progressing.visibility = View.GONE
        } else {
            show_detail.visibility = View.GONE
            progressing.visibility = View.VISIBLE

        }
    }

    private fun init() {
        // The intent must carry extras with "id" and "fn_name"; with no extras at all the !!
        // throws.
        id = intent.extras!!.getInt("id")
        fn_name = intent.extras!!.getString("fn_name")
        gsobj.id = id
        // Built before setupList because the background request takes this JSON as its body.
        json = Gson().toJson(gsobj)

        setupList()
    }

    private fun setupList() {
        showProgress(true)
        doAsync {
            //-------doAsync
            var http = HttpService(fn_name, json)
            // Runs inside doAsync, so the network call stays off the UI thread.
            val result = http.execute()


            uiThread {
                //-----uiThread
                showProgress(false)
                // An empty reply or an empty array hides the spinner but leaves the fields
                // unfilled; anything else must be a JSON object or the parse fails.
                if (result.length > 0 && result != "[]") {
                    detail(JSONObject(result))
                }

            }
        }


    }

    fun detail(jo: JSONObject) {
        subj.text = jo.get("subject").toString()
        pos.text = "ตำแหน่ง: " +  jo.get("position").toString()
        // A JSON null prints as "null", so that text is treated like an empty number and the whole
        // row is hidden.
        if (jo.get("tel").toString().length != 0 && jo.get("tel") != null && jo.get("tel").toString() != "null") {
            tel.text = "โทร.: " + jo.get("tel").toString()
        }else{
            block_tel.visibility = View.GONE
        }
        telephone = jo.get("tel").toString()
        mobilephone = jo.get("mobile").toString()
        if (jo.get("mobile").toString().length != 0 && jo.get("mobile") != null && jo.get("mobile").toString() != "null") {
            mobile.text = "มือถือ: " + jo.get("mobile").toString()
        }else{
            block_mobile.visibility = View.GONE
        }
        Glide.with(this)
                .load(jo.get("display_image").toString())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(img)

//------------------ permission phone--------------
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            // When a rationale should be shown, no request is made and the icons get no click
            // listener.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), PERMISSIONS_REQUEST_CALL_PHONE)
            }
        }else{
            img_tel.setOnClickListener(View.OnClickListener {
                var intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${telephone}"))
                startActivity(intent)

            })

            img_mobile.setOnClickListener(View.OnClickListener {
                var intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${mobilephone}"))
                startActivity(intent)

            })
        }
        // Multiplying by 0xFF000000 zeroes the RGB channels, then adding 0x00FF00 turns every icon
        // pixel pure green.
        val lightingFormila = LightingColorFilter(0xFF000000.toInt(), 0xFF00FF00.toInt())
        img_tel.setColorFilter(lightingFormila)
        img_mobile.setColorFilter(lightingFormila)
    }

    /**
     * Lint cannot see that ACTION_CALL here runs only after a granted result.
     */
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CALL_PHONE)
            // An empty result array means the dialog was cancelled, so no listeners are set.
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                img_tel.setOnClickListener(View.OnClickListener {
                    var intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${telephone}"))
                    startActivity(intent)

                })

                img_mobile.setOnClickListener(View.OnClickListener {
                    var intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${mobilephone}"))
                    startActivity(intent)

                })
            }

    }
}
