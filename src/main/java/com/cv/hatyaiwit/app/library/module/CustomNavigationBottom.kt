/*
 * Handles taps on the bottom bar, again as a construction side effect. Each branch opens its
 * target screen unless the caller already is that screen. It then finishes the caller unless it is
 * MainActivity, so switching between bottom-bar screens does not pile them up.
 */
package com.cv.hatyaiwit.app.library.module

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.contactus.ContactusActivity
import com.cv.hatyaiwit.app.events.EventsActivity
import com.cv.hatyaiwit.app.news.NewsActivity
import com.cv.hatyaiwit.app.webboard.WebboardActivity

class CustomNavigationBottom (context: Context, id: Int) {
    init {
        when(id) {
            R.id.btm_nav_home -> {
                // Screens are identified by comparing simple class name text, so a renamed class
                // or a subclass is not recognised. Home only finishes the current screen to fall
                // back to what lies beneath it, and on MainActivity it does nothing.
                if(context.javaClass.simpleName != "MainActivity") {
                    (context as Activity).finish()
                }
            }

            R.id.btm_nav_nt -> {
                if(context.javaClass.simpleName != "NewsActivity") {
                    val intent = Intent(context, NewsActivity::class.java)
                    // An empty cid is sent, unlike the side-menu news entries, which send a
                    // number.
                    intent.putExtra("cid", "")
                    context.startActivity(intent)
                    // Here context must be an Activity, or the cast below throws
                    // ClassCastException.
                    if(context.javaClass.simpleName != "MainActivity") {
                        (context as Activity).finish()
                    }
                }
            }

            R.id.btm_nav_qa -> {
                if(context.javaClass.simpleName != "WebboardActivity") {
                    context.startActivity(Intent(context, WebboardActivity::class.java))
                    if(context.javaClass.simpleName != "MainActivity") {
                        (context as Activity).finish()
                    }
                }
            }

            R.id.btm_nav_complain -> {
                if(context.javaClass.simpleName != "ContactusActivity") {
                    context.startActivity(Intent(context, ContactusActivity::class.java))
                    if(context.javaClass.simpleName != "MainActivity") {
                        (context as Activity).finish()
                    }
                }

            }

            R.id.btm_nav_gallery -> {
                if(context.javaClass.simpleName != "EventsActivity") {
                    context.startActivity(Intent(context, EventsActivity::class.java))
                    if(context.javaClass.simpleName != "MainActivity") {
                        (context as Activity).finish()
                    }
                }

            }
        }
    }
}
