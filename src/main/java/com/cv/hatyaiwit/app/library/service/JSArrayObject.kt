/*
 * Parses a JSON array string into a list of strings once, in the constructor, and exposes that
 * list through several equivalent getters plus its size.
 */
package com.cv.hatyaiwit.app.library.service

import org.json.JSONArray
import org.json.JSONException

/**
 * Construction throws JSONException when the text is not a JSON array. An input of [] yields an
 * empty list and count 0.
 */
class JSArrayObject @Throws(JSONException::class)
constructor(jsString: String) {

    var json: ArrayList<String>? = null

    fun getJSObject(): ArrayList<String>? {
        return json
    }

    val jsObject: ArrayList<String>?
        get() = json

    val count: Int
        get() = json!!.size

    fun getArray(): ArrayList<String>? {
        return json
    }

    init {
        json = jsonStringToArray(jsString)
    }

    @kotlin.jvm.Throws(JSONException::class)
    private fun jsonStringToArray(jsonString: String): ArrayList<String> {
        val stringArray = ArrayList<String>()
        val jsonArray = JSONArray(jsonString)
        val len = jsonArray.length()
        for (i in 0 until len) {
            stringArray.add(jsonArray.getString(i))
        }
        return stringArray
    }
}
