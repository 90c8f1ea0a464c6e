/*
 * Displays the app's "location" web page in a WebView beneath a toolbar and a navigation drawer
 * whose header shows the current login state. onCreate connects the drawer toggle and the header's
 * login and logout controls, then checkLogin shows either the login buttons or the user's avatar
 * and name, based on User. A connectivity check then either loads the page or shows the
 * no-internet status bar. Choosing a drawer item passes its id to CustomNavigation and closes this
 * screen.
 */
package com.cv.hatyaiwit.app.map

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.service.BaseURL
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.utils.User
import com.cv.hatyaiwit.app.main.LoginActivity
import com.facebook.login.LoginManager

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.activity_info.*

class Maps1Activity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    // Header view at index 0 of nav_view; it is set in setupNavigationUser, before the login,
    // logout and checkLogin code looks up views inside it.
    private lateinit var header: View
    // Set in checkLogin; logout reads it, so logout depends on checkLogin having run first, which
    // onCreate ensures.
    private lateinit var user: User
    // Appended to BaseURL().appURL in init to form the page address.
    private val functionName = "location"
    private val iService = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        setSupportActionBar(toolbar)

        val drawerToggle = ActionBarDrawerToggle(
                this,
                drawer_layout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)

        drawer_layout.addDrawerListener(drawerToggle)
        drawerToggle.syncState()

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        setupNavigationUser()
        checkInternet()
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        // With a null tint list, the menu icons keep their own colours instead of being tinted.
        nav_view.itemIconTintList = null
        header = this.nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener {
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        }
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")

            // Confirming clears the session through logout and then shows a short toast.
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }

            builder.setNegativeButton("ยกเลิก") { dialog, _ ->
                dialog.dismiss()
            }

            builder.show()
        }
    }

    /**
     * check login
     */
    private fun checkLogin() {
        // A fresh User is built on every call, so the header reflects the state saved after a
        // login or logout.
        user = User(this)
        if (user.getLogInState()) {
            // User already loged in. Show user data
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            // User is not loged in. Show the login buttons
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", user.getUserAvatar())
        // Loads the avatar with centre cropping into the header's circular image view;
        // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk.
        Glide.with(this)
                .load(user.getUserAvatar())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(header.findViewById<CircleImageView>(R.id.avatar))

        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    /**
     * Logs the user out and refreshes the navigation header.
     */
    fun logout() {
        // Facebook sessions are also ended through the SDK; other login types only clear the
        // locally stored user data.
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        // Re-running checkLogin switches the header back to the not_login layout.
        checkLogin()
    }

    // When is_show is false, the bar is hidden and message is ignored.
    private fun show_status(is_show: Boolean, message: String = "") {
        if (is_show) {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = message
        } else {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE

        }
    }

    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val noInternet = this.resources.getString(R.string.no_internet)
            show_status(true, noInternet)
        } else {
            init()
        }
    }

    // When offline, checkInternetAlert tests the connection again and shows the status text; init
    // runs only from a branch where a connection was reported.
    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    private fun init() {
        // JavaScript is enabled before loadUrl, so scripts run on the first load.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).loadUrl(BaseURL().appURL + functionName)
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * On selecting action from navigation_bar
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        // The simple name of this class is "Maps1Activity", so this check always passes and the
        // activity finishes after every drawer selection.
        if (javaClass.simpleName != "MainActivity") {
            this.finish()
        }

        /*
         * This is for closing the drawer after acting on it
         */
        drawer_layout.closeDrawer(GravityCompat.START)
        // Returning true marks the selection as handled.
        return true
    }
}
