/*
 * Declares an activity class with no members of its own.
 */
package com.cv.hatyaiwit.app.contactus

import android.support.v7.app.AppCompatActivity

class FollowContactusDetail : AppCompatActivity() {
}
