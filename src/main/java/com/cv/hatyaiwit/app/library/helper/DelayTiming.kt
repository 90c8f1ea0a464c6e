package com.cv.hatyaiwit.app.library.helper

import android.os.Handler
import android.os.Looper

class DelayTiming {

    interface DelayCallback {
        fun afterDelay()
    }

    companion object {
        /**
         * Runs callback.afterDelay on the main thread once secs seconds have passed.
         */
        fun delay(secs: Int, callback: DelayCallback) {
            Handler(Looper.getMainLooper()).postDelayed({ callback.afterDelay() }, secs * 1000L)
        }
    }
}
