/*
 * Sends one JSON POST to an API function and returns the response text. The constructor stores the
 * function name and body, and execute() appends the name to BaseURL's API root.
 */
package com.cv.hatyaiwit.app.library.service

import android.util.Log

import java.io.IOException
import java.net.URL

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class HttpService(fn: String, json: String) {
    internal val baseurl_app = BaseURL().appURL
    internal var fn_name: String = ""
    internal var json: String = ""
    /**
     * Blocks until the call completes, so it must run off the main thread. It returns an empty
     * string on a non-success status or an IOException, so callers cannot tell failure from an
     * empty body.
     */
    fun execute(): String {
        val okHttpClient = OkHttpClient()
        var result: String = ""
        try {
            val JSON = MediaType.parse("application/json; charset=utf-8")
            val url = URL("$baseurl_app$fn_name")
            val body = RequestBody.create(JSON, json)
            Log.e(LOG, json)
            val request = Request.Builder().url(url).post(body).build()
            val response = okHttpClient.newCall(request).execute()
            if (response.isSuccessful) {
                result = response.body()!!.string()
            } else {
                Log.e(LOG, response.body()!!.string())
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.e(LOG + " IOException", e.message)
        }
        return result
    }

    companion object {
        protected var LOG = "AllLOG"
    }

    init {
        fn_name = fn
        this.json = json
    }
}
