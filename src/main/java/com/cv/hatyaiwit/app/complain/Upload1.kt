package com.cv.hatyaiwit.app.complain

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Reply of the complainAdd upload. ComplainActivity2 does not wait for it, so it is only logged.
 */
class Upload1 : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("Upload1", "onFailure " + e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body()?.string()
        Log.d("Upload1", "onResponse " + response.code() + " " + body)
    }
}
