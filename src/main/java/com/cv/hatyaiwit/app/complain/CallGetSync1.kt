package com.cv.hatyaiwit.app.complain

import android.util.Log
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import org.json.JSONException

/**
 * Fetches a province or amphur list for ComplainActivity2. execute() blocks on the request, so it
 * runs off the main thread; a non-empty list goes to the activity on the UI thread. type "province" fills
 * the province spinner, "amphur" the amphur spinner.
 */
class CallGetSync1(private val activity: ComplainActivity2, private val httpService: HttpService, private val type: String) {

    fun execute() {
        val result = httpService.execute()
        activity.runOnUiThread {
            // As elsewhere in the app, an empty body or "[]" leaves the spinner as it is.
            if (result.length > 0 && result != "[]") {
                try {
                    val list = JSArrayObject(result).getJSObject()!!
                    if (type == "province") activity.setProvince(list) else activity.setAmphur(list)
                } catch (e: JSONException) {
                    Log.e("CallGetSync1", "$type: $result")
                }
            }
            if (type == "province") activity.toggleProcessing("gone") else activity.toggleProcessing2("gone")
        }
    }
}
