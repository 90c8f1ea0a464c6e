/*
 * Shows one page of the app's web site in a WebView, inside a toolbar and navigation drawer whose
 * header shows the stored login state. onCreate wires the drawer toggle. setupNavigationUser then
 * stores the header view and attaches the login and logout handlers before checkLogin fills the
 * header in, so header must be set before any of them runs. checkInternet then either shows a
 * no-internet status bar or calls init, which loads BaseURL().appURL followed by functionName.
 * Logging out clears the User data and reruns checkLogin, which switches the header back to its
 * logged-out block.
 */
package com.cv.hatyaiwit.app.aboutus

import android.content.DialogInterface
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
import android.webkit.WebViewClient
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
import kotlinx.android.synthetic.main.activity_board.*

class BoardActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    // init puts this straight after BaseURL().appURL with no separator, so any slash has to be
    // part of appURL already.
    private val functionName = "board"
    // Replaced with a fresh User(this) on every checkLogin call; setLogInNav and logout read it,
    // so checkLogin must have run first.
    private lateinit var user: User
    // Set in setupNavigationUser; any handler that calls findViewById on it before then would
    // throw, because the property is lateinit.
    private lateinit var header: View
    private val iService: ConnectionServices? = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_board)

        setSupportActionBar(toolbar)
        // The toggle links the toolbar's home button to the drawer, and syncState makes its icon
        // match whether the drawer is open or closed.
        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()

        // Runs after the header is set up, so the drawer shows the login state even when no page
        // can be loaded.
        checkInternet();
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.setItemIconTintList(null)
        header = nav_view.getHeaderView(0)

        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        // Starts LoginActivity without finishing this one. Only onCreate and logout call
        // checkLogin, so the header is not refreshed when the user comes back here.
        header.findViewById<Button>(R.id.login).setOnClickListener({
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        })
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener({
            // The dialog's positive button logs out and shows a toast; the negative button only
            // dismisses it.
            val builder = AlertDialog.Builder(this)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton("ยืนยัน", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, id: Int) {
                    logout()
                    Toast.makeText(applicationContext, "ออกจากระบบแล้ว", Toast.LENGTH_SHORT).show()

                }
            })
            builder.setNegativeButton("ยกเลิก", object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                }
            })
            builder.show()
        })
    }

    // Exactly one of not_login and loged_in is visible afterwards, chosen by getLogInState.
    private fun checkLogin() {
        user = User(this)
        if (user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar",user.getUserAvatar())
        // Glide centre-crops the avatar into the round image view, and DiskCacheStrategy.ALL
        // caches both the source and the transformed image on disk.
        Glide.with(this).load(user.getUserAvatar()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    fun logout() {
        // Facebook sessions are also ended through LoginManager; for any other login type only the
        // local user data is cleared.
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        // Reading the login state again flips the header to its logged-out block without
        // restarting the activity.
        checkLogin()
    }

    // When hiding, str is ignored and the old text stays in text_status, hidden.
    private fun show_status(is_show: Boolean, str: String = "") {
        if (is_show) {
            show_status.visibility = View.VISIBLE
            text_status.text = str
        } else {
            show_status.visibility = View.GONE
        }
    }

    private fun checkInternetAlert() {
        // Runs the connectivity test a second time, so if the connection came back since
        // checkInternet ran, the page still loads.
        if ((iService != null) && (!iService.isInternetConnected(this))) {
            show_status(true, resources.getString(R.string.no_internet))
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if ((iService != null) && (!iService.isInternetConnected(this))) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    private fun init() {
        // JavaScript is switched on before loadUrl so scripts on the page can run.
        webView.settings.javaScriptEnabled = true
        // The client is installed before the first load so that links followed from the page are
        // handled by myWebViewClient.
        webView.webViewClient = myWebViewClient()
        Log.e("updateList", BaseURL().appURL + functionName)
        webView.loadUrl(BaseURL().appURL + functionName)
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

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        CustomNavigation(this, item.itemId)
        // simpleName is BoardActivity here, so finish always runs after CustomNavigation is built,
        // and pressing back later will not return to this page.
        if (this.javaClass.simpleName != "MainActivity")
            finish()
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    inner class myWebViewClient : WebViewClient() {
        /**
         * Each requested URL is logged and loaded in this same WebView. Returning true tells the
         * WebView that the load has been handled, so no outside app is asked to open it.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Load the requested url inside this activity's web view
            Log.e("URL", url);
            webView.loadUrl(url);
            return true
        }
    }
}
