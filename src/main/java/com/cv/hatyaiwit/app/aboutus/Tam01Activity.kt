/*
 * Shows a web page inside a navigation-drawer screen whose drawer header reflects the stored login
 * state. onCreate wires the drawer toggle, then setupNavigationUser grabs the header view and
 * attaches the login, logout and state checks, then checkInternet either loads the page or shows a
 * no-internet status bar. The header and user fields are shared: header must be set before any
 * header lookup, and user is refreshed by checkLogin, including after logout.
 */
package com.cv.hatyaiwit.app.aboutus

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


class Tam01Activity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    // Joined to BaseURL().appURL by plain concatenation in init to form the page address.
    private val functionName: String = "notice"
    // Assigned in checkLogin; setLogInNav and logout read it, so they only work after checkLogin
    // has run.
    private lateinit var user:User
    private val iService: ConnectionServices = ConnectionServices()
    // Set in setupNavigationUser before setLoginButton, setLogOut and checkLogin, which all look
    // up views inside it.
    private lateinit var header:View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        // Runs before checkInternet, so the drawer header is ready even when the page is not
        // loaded.
        setupNavigationUser()
        checkInternet()

    }
    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.itemIconTintList = null
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }
    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener(View.OnClickListener {
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        })
    }
    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener(View.OnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            // Logout runs only on the positive button; the toast follows after the header has been
            // refreshed.
            builder.setPositiveButton("ยืนยัน") { _, _ ->
                logout()
                Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("ยกเลิก") { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        })
    }

    // Builds a fresh User each call, so after logout clears stored data the header switches back
    // to the logged-out block.
    private fun checkLogin() {
        user = User(this)
        if(user.getLogInState()){
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        }else{
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        // Logs the avatar value at error level on every logged-in header setup.
        Log.e("userAvatar",user.getUserAvatar())
        val avatarRequest = Glide.with(this)
            .load(user.getUserAvatar())
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
        avatarRequest.into(header.findViewById<CircleImageView>(R.id.avatar))
        val navUsername = header.findViewById<TextView>(R.id.fullname)
        navUsername.text = user.getUserFullname()
    }
    fun logout() {
        // Facebook logins are also signed out of the Facebook SDK before local data is cleared.
        if (user.getLogInType()=="fb") LoginManager.getInstance().logOut()
        user.clearUserData()
        checkLogin()
    }
    // With is_show false the str argument is ignored; its default empty string lets callers hide
    // the bar without text.
    private fun show_status(is_show: Boolean, str: String = "") {
        if (is_show){
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = str
        }else{
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    private fun checkInternetAlert(){
        // Tests the connection a second time; if it came back since checkInternet's check, the
        // page is loaded instead of the alert.
        if (!iService.isInternetConnected(this)){
            val str = resources.getString(R.string.no_internet)
            show_status(true,str)
        }
        else{
            init()
        }
    }
    private fun checkInternet(){
        if (!iService.isInternetConnected(this)){
            checkInternetAlert()
        }
        else{
            init()
        }
    }

    private fun init() {
        // url
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).loadUrl(BaseURL().appURL+functionName)
    }
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        CustomNavigation(this,item.itemId)
        // simpleName here is always "Tam01Activity", so every drawer selection finishes this
        // screen after the CustomNavigation call.
        if (javaClass.simpleName != "MainActivity"){
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        // Returning true marks the tapped item as the selected one.
        return true
    }
}
