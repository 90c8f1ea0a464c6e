/*
 * Shows a server web page inside a screen with a navigation drawer, and the drawer header follows
 * the stored login state. onCreate sets up the toolbar and drawer toggle, then setupNavigationUser
 * takes the header view, binds the login and logout actions and fills the header through
 * checkLogin. checkInternet then either loads appURL plus "howto" into the WebView or shows the
 * no-internet status panel. Logging out clears the stored user and re-runs checkLogin so the
 * header switches back to the logged-out view.
 */
package com.cv.hatyaiwit.app.aboutus

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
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

/**
 * The header and user fields are lateinit, so setupNavigationUser must run before any method that
 * touches the header or calls logout.
 */
class Info3Activity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * init appends this directly to BaseURL().appURL with no separator added.
     */
    private val functionName = "howto"
    private lateinit var header: View
    private val iService = ConnectionServices()
    /**
     * checkLogin replaces this on every call, so logout works on the User from the most recent
     * check.
     */
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The toggle ties the toolbar's drawer icon to drawer_layout, and syncState after
        // addDrawerListener makes the icon match the drawer's current state.
        val toggle = ActionBarDrawerToggle(
                this, findViewById<DrawerLayout>(R.id.drawer_layout), findViewById<Toolbar>(R.id.toolbar),
                R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        // Must come before anything reads header, because that field is assigned inside it.
        setupNavigationUser()
        checkInternet()
    }

    private fun setupNavigationUser() {
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        findViewById<NavigationView>(R.id.nav_view).itemIconTintList = null
        // Index 0 is the first header view, and every later login, logout, avatar and name lookup
        // searches inside it.
        this.header = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        this.setLoginButton()
        this.setLogOut()
        this.checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val i: Intent = Intent(this@Info3Activity, LoginActivity::class.java)
                startActivity(i)
            }
        })
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The positive button calls logout() and then shows a short toast, while the
                // negative button only dismisses the dialog.
                val builder = AlertDialog.Builder(this@Info3Activity)
                builder.setMessage("ยืนยันการออกจากระบบ?")
                builder.setPositiveButton("ยืนยัน", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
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
            }
        })
    }

    private fun checkLogin() {
        // A new User is read on every call, and each branch leaves exactly one of not_login and
        // loged_in visible.
        this.user = User(this)
        if (this.user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.GONE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.VISIBLE
            this.setLogInNav()
        } else {
            header.findViewById<LinearLayout>(R.id.not_login).visibility = View.VISIBLE
            header.findViewById<LinearLayout>(R.id.loged_in).visibility = View.GONE
        }
    }

    private fun setLogInNav() {
        Log.e("userAvatar", this.user.getUserAvatar())
        // Glide loads the avatar asynchronously, crops it to fill the circle and caches it on
        // disk.
        Glide.with(this).load(this.user.getUserAvatar()).centerCrop().diskCacheStrategy(
                DiskCacheStrategy.ALL
        ).into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = this.user.getUserFullname()
    }

    fun logout() {
        // The Facebook session is ended only for the "fb" login type, and clearUserData runs for
        // every type. checkLogin then re-reads the stored state and redraws the header.
        if (this.user.getLogInType().equals("fb")) {
            LoginManager.getInstance().logOut()
        }
        this.user.clearUserData()
        checkLogin()
    }

    /**
     * When is_show is false the panel is only hidden and its old text stays, so the empty default
     * for str matters only when showing.
     */
    private fun show_status(is_show: Boolean, str: String = "") {
        if (is_show == true) {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = str
        } else {
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    /**
     * Checks connectivity a second time: if still offline, it puts the no_internet string in the
     * status panel, otherwise it loads the page.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            var message = resources.getString(R.string.no_internet)
            show_status(true, message)
        } else {
            init()
        }
    }

    private fun checkInternet() {
        if (!iService.isInternetConnected(this)) {
            checkInternetAlert()
        } else {
            init()
        }
    }

    private fun init() {
        // JavaScript is turned on before loadUrl so the page's scripts run on the first load.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).loadUrl(BaseURL().appURL + functionName)
    }

    /**
     * If the drawer is open, back only closes it; the default behaviour runs only when the drawer
     * is already closed.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // CustomNavigation gets this activity and the chosen item id. This class's simple name is
        // Info3Activity, so finish() always runs here; the drawer is then closed and true marks
        // the item as handled.
        CustomNavigation(this, item.itemId)
        if (javaClass.simpleName != "MainActivity") {
            finish()
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

}
