/*
 * Lets the user choose a start date, an end date and a search word, then opens EventsActivity with
 * them as extras and closes itself. The chosen dates live only as dd-MM-yyyy text in the two date
 * views, and the search button converts that text to yyyy-MM-dd as it builds the Intent. The
 * screen also has a navigation drawer whose header shows either a login button or the signed-in
 * user's avatar and name, based on the login state stored by User. onCreate must run
 * setupNavigationUser before any header click, because that path sets the lateinit user field.
 */
package com.cv.hatyaiwit.app.events

import android.app.DatePickerDialog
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
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
import com.cv.hatyaiwit.app.library.utils.User
import com.cv.hatyaiwit.app.main.LoginActivity
import com.facebook.login.LoginManager
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.activity_events_search.*
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class EventsSearchActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val fn_name: String = "ActivityList"
    /**
     * Header view of the drawer, set in setupNavigationUser; every login and logout view lookup
     * goes through it.
     */
    private lateinit var header: View
    /**
     * Assigned in checkLogin; logout and setLogInNav read it, so checkLogin must have run before
     * they are called.
     */
    private lateinit var user: User
    private var search_by_start_date:String=""
    private var search_by_end_date:String=""
    private var search_by_word:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events_search)

        setSupportActionBar(toolbar)

        // Links the drawer to the toolbar's icon; syncState makes the icon match whether the
        // drawer is open right now.
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()


        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()

        init()
    }



    private fun init(){

        //get current date
        val c = Calendar.getInstance()
        val mYear = c.get(Calendar.YEAR)
        val mMonth = c.get(Calendar.MONTH)
        val mDay = c.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH counts from zero, so one is added. For example, day 7 with month index 0
        // prints as "07-01-" followed by the four-digit year.
        val currentDate = String.format(Locale.getDefault(),"%02d-%02d-%04d", mDay,mMonth +1,mYear)
        start_date.text = currentDate
        end_date.text = currentDate

        // Both pickers open on the date taken above, not on the date the text already shows.
        start_date.setOnClickListener {
            datePicker(start_date,mYear,mMonth,mDay)
        }

        end_date.setOnClickListener {
            datePicker(end_date,mYear,mMonth,mDay)
        }

        search_btn.setOnClickListener {
            val i =Intent(this,EventsActivity::class.java)

            // The dates are converted from the shown form before sending. The search word is
            // passed as typed, so it may be empty.
            i.putExtra("search_by_start_date",dateFormat(start_date.text.toString()))
            i.putExtra("search_by_end_date",dateFormat(end_date.text.toString()))
            i.putExtra("search_by_word",search_word.text.toString())
            startActivity(i)
            // finish removes this screen, so going back from EventsActivity does not land here
            // again.
            finish()

        }
    }

    /**
     * Parses dd-MM-yyyy text and reformats it as yyyy-MM-dd, keeping the same day, month and year
     * digits.
     */
    private fun dateFormat(strDate:String):String{
        val oldSDM = SimpleDateFormat("dd-MM-yyyy",Locale.getDefault())
        val newSDM = SimpleDateFormat("yyyy-MM-dd",Locale.getDefault())

        try {
            val convertedDate: Date = oldSDM.parse(strDate)
            return newSDM.format(convertedDate)

        }catch (e: ParseException) {
            e.printStackTrace()
        }
        // Reached only when parsing throws, so the caller gets the original text back unchanged.
        return strDate
    }

    private fun datePicker(txtDate: TextView, mYear:Int, mMonth:Int, mDay: Int){
        // Launch Date Picker Dialog
        val dpd = DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                // Display Selected date in textbox
                val picDate = String.format(Locale.getDefault(), "%02d-%02d-%04d", dayOfMonth, monthOfYear+1, year)
                // Writing the text is the only way the chosen date is kept; the search button
                // reads it back from here.
                txtDate.setText(picDate)
            },
            mYear,mMonth,mDay
        )
        dpd.show()
    }
    /*
    *  Navigation
    * */

    private fun setupNavigationUser(){
        //navigation click bind Object
        nav_view.setNavigationItemSelectedListener(this)
        // A null tint list lets the menu icons keep their own colours instead of one shared tint.
        nav_view.itemIconTintList = null
        header = nav_view.getHeaderView(0)

        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton(){
        header.findViewById<Button>(R.id.login).setOnClickListener{
            val i =Intent(this, LoginActivity::class.java)
            startActivity(i)
        }
    }

    private fun setLogOut(){
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a?")
            // Confirming calls logout and then shows a short toast; the negative button only
            // closes the dialog.
            builder.setPositiveButton("\u0e22\u0e37\u0e19\u0e22\u0e31\u0e19") { dialog, which ->
                logout()
                Toast.makeText(applicationContext,"\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a\u0e41\u0e25\u0e49\u0e27", Toast.LENGTH_SHORT).show()
            }
            builder.setNegativeButton("\u0e22\u0e01\u0e40\u0e25\u0e34\u0e01") { dialog, which ->
                dialog.dismiss()
            }
            builder.show()
        }
    }

    private fun checkLogin(){
        // A new User is made on each call, so the header reflects the stored state as it is now.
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

    private fun setLogInNav(){

        Log.e("userAvatar",user.getUserAvatar())
        // Loads the avatar, cropped to fill the circular view, with every cache form kept on disk.
        Glide.with(this)
            .load(user.getUserAvatar())
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL).into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()

    }

    fun logout(){
        // The Facebook session is ended only for logins of type "fb"; other types just have their
        // local data cleared.
        if (user.getLogInType() == "fb"){
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        // Redraws the header, which now shows the logged-out layout.
        checkLogin()
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    public override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this,item.itemId)
        // simpleName here is "EventsSearchActivity", so finish runs after every item is picked.
        val active = javaClass.simpleName
        if (active!="MainActivity"){
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Passes this activity and the id of the tapped view to CustomNavigationBottom.
     */
    fun customClickBottom(v: View) {
        CustomNavigationBottom(this,v.id)
    }
}
