package com.cv.hatyaiwit.app.library.service

import android.content.Context
import android.net.ConnectivityManager

class ConnectionServices {

    /**
     * True when the active network is connected, false when there is none.
     */
    fun isInternetConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }
}
