/*
 * Runs the startup sequence with all network calls off the main thread. First it posts local_id to
 * "cpanel_app"; a non-empty reply sets the splash image. In either case it then posts the app
 * version to "checkAppVersion". A reply with status "0" shows a dialog that can only be confirmed.
 * That confirmation either opens the reply's url and closes the app screen, or carries on. Every
 * other path reaches gotoMain, which opens MainActivity after a two-second delay. Each step starts
 * only from the callback of the one before it.
 */
package com.cv.hatyaiwit.app

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.helper.DelayTiming
import com.cv.hatyaiwit.app.library.service.BaseURL
import com.cv.hatyaiwit.app.library.service.HttpService
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import android.support.v7.app.AppCompatActivity
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.ArrayList

class SplashScreenActivity : AppCompatActivity() {

    private val resultList = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash_screen)

        // These flags are set after setContentView so that the splash layout fills the screen
        // without the navigation or status bars.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN

        setupSplash()

    }

    private fun setupCheckVersion() {

        // The hard-coded version and platform are serialized by Gson to form the request body.
        val gsobj = GsonObject()
        gsobj.version = "1.0.5"
        gsobj.platform = "android"
        val jsonMember = Gson().toJson(gsobj)

        Log.e("jsonjson", jsonMember)

        val httpService = HttpService("checkAppVersion", jsonMember)
        // The HTTP call runs on a background thread. The dialog and navigation code runs inside
        // uiThread because it must run on the main thread.
        doAsync {

            val result = httpService.execute()
            Log.e("resultresult", result)

            uiThread {

                // An empty body or "[]" opens no dialog and goes on to the main screen.
                if (result.length > 0 && result != "[]") {

                    val jsonParser = JsonParser()
                    // The reply must be a JSON object with string fields status, url, msg and
                    // important. A different shape or a missing field throws here on the main
                    // thread.
                    val jo = jsonParser.parse(result) as JsonObject
                    Log.e("urlurlurl", jo["url"].asString)

                    val status = jo["status"].asString
                    val url = jo["url"].asString
                    val msg = jo["msg"].asString
                    val important = jo["important"].asString


                    // Only status "0" shows the dialog; every other status goes straight to the
                    // main screen.
                    if (status == "0") {

                        val builder = AlertDialog.Builder(this@SplashScreenActivity)
                        builder.apply {
                            setMessage(msg)
                            setPositiveButton("\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19") { dialog, id ->
                                if (important == "1") {
                                    // If important is "1", confirming opens the url in an external
                                    // viewer and finishes the splash screen without ever opening
                                    // MainActivity.
                                    startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                                    this@SplashScreenActivity.finish()
                                } else {
                                    gotoMain()
                                }
                            }
                            // The confirm button is the only way on from this dialog.
                            setCancelable(false)

                        }
                        builder.show()

                    } else {
                        gotoMain()
                    }
                } else {
                    gotoMain()
                }

            }

        }

    }

    /**
     * An empty reply or "[]" skips the image, but both branches call setupCheckVersion, so the
     * version check always waits for this request.
     */
    private fun setupSplash() {

        val gsobj = GsonObject()
        gsobj.local_id = BaseURL().local_id
        val jsonMember = Gson().toJson(gsobj)

        val httpService = HttpService("cpanel_app", jsonMember)
        doAsync {
            val result = httpService.execute()

            uiThread {
                if (result.length > 0 && result != "[]") {
                    setupImage(result) //Main Thread
                } else {
                    setupCheckVersion()
                }
            }
        }

    }

    fun setupImage(result: String) {
        val jsonParser = JsonParser()
        // The reply must be a JSON object whose splash_screen field is a string usable as an image
        // source for Glide.
        val jo = jsonParser.parse(result) as JsonObject

        // DiskCacheStrategy.ALL caches both the source image and its resized form, so later
        // launches can show the splash from disk.
        Glide.with(this).load(jo["splash_screen"].asString).crossFade()
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(findViewById(R.id.imageView) as ImageView)

        // The version check starts only after the splash config has arrived (or failed, in
        // setupSplash), so the image load is requested first.
        setupCheckVersion()



    }

    fun gotoMain() {

        val secs = 2 // Delay in seconds

        // finish runs after MainActivity starts, which removes the splash screen from the back
        // stack so Back does not return to it.
        DelayTiming.delay(secs, object : DelayTiming.DelayCallback {
            override fun afterDelay() {
                val intent = Intent(this@SplashScreenActivity, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
        })
    }
}
