/*
 * Shows one web page in a WebView, framed by a toolbar and a navigation drawer whose header
 * follows the user's login state. onCreate sets up the drawer toggle and then calls
 * setupNavigationUser, which stores the header view before the login, logout and checkLogin steps
 * use it. checkInternet then decides between a no-internet status message and init, which enables
 * JavaScript and loads BaseURL().appURL plus functionName. The confirmed logout path clears the
 * User data and calls checkLogin again, so the header updates in place.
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

class Info1Activity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    // Added directly after BaseURL().appURL in init, with no separator in between.
    private val functionName = "strategy"
    // Created again in every checkLogin call; logout and setLogInNav depend on that having
    // happened first.
    private lateinit var user: User
    // lateinit, so it must be assigned in setupNavigationUser before any handler looks up views in
    // it.
    private lateinit var header: View
    private val iService: ConnectionServices? = ConnectionServices()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        setSupportActionBar(toolbar)
        // Ties the drawer to the toolbar's home button; syncState sets the icon to match the
        // drawer's current state.
        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()

        // Called after the drawer header is ready, so login state shows even when the page cannot
        // load.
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
        // The login screen opens on top of this one. The header is not refreshed on return,
        // because checkLogin only runs from onCreate and logout.
        header.findViewById<Button>(R.id.login).setOnClickListener({
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        })
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener({
            // Nothing is cleared unless the user confirms with the positive button; the negative
            // button just closes the dialog.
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

    private fun checkLogin() {
        // Afterwards only one of the not_login and loged_in blocks is visible, depending on
        // getLogInState.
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
        // Glide loads the avatar URL into the circular view, centre-cropped, and keeps both the
        // original and the cropped result in its disk cache.
        Glide.with(this).load(user.getUserAvatar()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }

    fun logout() {
        // Only a "fb" login type also signs out of Facebook via LoginManager; the local data is
        // cleared in every case.
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        // Switches the header to its logged-out block straight away.
        checkLogin()
    }

    // Passing false hides the bar and leaves its last text unchanged.
    private fun show_status(is_show: Boolean, str: String = "") {
        if (is_show) {
            show_status.visibility = View.VISIBLE
            text_status.text = str
        } else {
            show_status.visibility = View.GONE
        }
    }

    private fun checkInternetAlert() {
        // Tests connectivity again; if the connection has come back by now, init loads the page
        // instead of the message being shown.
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
        // JavaScript is enabled before the page is requested, so its scripts can run on load.
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(BaseURL().appURL + functionName)
    }

    override fun onBackPressed() {
        // An open drawer is closed first; the activity is left only when back is pressed with the
        // drawer closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        CustomNavigation(this, item.itemId)
        // simpleName here is Info1Activity, so this activity always finishes once CustomNavigation
        // is created.
        if (this.javaClass.simpleName != "MainActivity")
            finish()
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }
}
