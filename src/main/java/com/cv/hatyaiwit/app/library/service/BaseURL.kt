/*
 * Builds the API root from a server base that the app.server property can override.
 */
package com.cv.hatyaiwit.app.library.service

class BaseURL {
    internal val baseurl = System.getProperty("app.server", "http://www.school.example/")
    val appURL = baseurl + "app_api_v1/"
    val local_id = "1"

}
