/*
 * Builds the home screen: a navigation drawer with a login header, a scrolling announcement line,
 * an icon strip, an auto-sliding banner and three tabbed pagers. onCreate wires these in a fixed
 * order. Each networked section sends a JSON body through HttpService inside doAsync, then applies
 * the reply on the UI thread via uiThread, and hides or defaults the section when the reply is
 * empty or "[]". The shared User instance drives the drawer header and logout. For the banner
 * slideshow, a Timer posts the update Runnable through a main-thread Handler until onDestroy
 * cancels the Timer.
 */
package com.cv.hatyaiwit.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.Object.ShowListObject
import com.cv.hatyaiwit.app.library.adapter.BannerAdapter
import com.cv.hatyaiwit.app.library.adapter.IconAdapter
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom
import com.cv.hatyaiwit.app.library.service.BaseURL
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.cv.hatyaiwit.app.library.utils.User
import com.cv.hatyaiwit.app.main.LoginActivity
import com.cv.hatyaiwit.app.main.fragment.ActivityFragment
import com.cv.hatyaiwit.app.main.fragment.GalleryFragment
import com.cv.hatyaiwit.app.main.fragment.NewsFragment
import com.cv.hatyaiwit.app.main.fragment.NewsFragment2
import com.cv.hatyaiwit.app.main.fragment.NewsFragment3
import com.cv.hatyaiwit.app.main.fragment.VideoFragment
import com.cv.hatyaiwit.app.search.SearchActivity
import com.facebook.login.LoginManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.miguelcatalan.materialsearchview.MaterialSearchView
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Registers itself as the drawer's item listener, so every drawer menu tap arrives in
 * onNavigationItemSelected.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    // Tabs
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter
    private lateinit var mSectionsPagerAdapter2: SectionsPagerAdapter2
    private lateinit var mSectionsPagerAdapter3: SectionsPagerAdapter3
    /**
     * Drawer header view, assigned in setupNavigationUser; the login, logout, avatar and name
     * widgets are looked up inside it, so those setup methods must run after it is set.
     */
    private lateinit var header: View
    /**
     * Replaced by a fresh User in each checkLogin call, so logout and setLogInNav read the
     * instance built by the most recent check.
     */
    private lateinit var user: User
    // Icon
    private var gson : Gson = Gson()
    /**
     * Endpoint name HttpService receives for the icon request; bannerFunction plays the same role
     * for the banner request.
     */
    private var iconFunction = "iconList"
    /**
     * Replaced by the parsed reply array in updateIcon before it is handed to the adapter.
     */
    private var iconList: ArrayList<String>? = ArrayList()
    private var iconAdapter : IconAdapter = IconAdapter(this)
    /**
     * Sent as the request's rows value, so at most this many icons are asked for.
     */
    private val iconMaxRows = 5
    private var bannerFunction = "bannerList"
    private var bannerList: ArrayList<String>? = ArrayList()
    private var bannerAdapter : BannerAdapter = BannerAdapter(this)
    private val bannerMaxRows = 5
    private var position: Int = 0
    /**
     * Index of the next banner page the slideshow will show; update wraps it back to 0 at the
     * adapter's count.
     */
    private var currentPage: Int = 0
    // Banner slide
    private val handler = Handler()
    /**
     * A single Timer serves the activity's lifetime and is cancelled in onDestroy.
     */
    private var timer = Timer()
    private var tid = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        // User must exist before setupHead, which reads its user id for the request body.
        user = User(this)
        setupNavigationUser()
        setupHead()
        // Whether the app may post notifications decides if the setNoti prompt is shown.
        var noti_test =  NotificationManagerCompat.from(this).areNotificationsEnabled()
        Log.e("noti_test",noti_test.toString())

        setupNoti(noti_test)
        setupAnnounce()
        setupSearch()

        setupIcon()
        setupBanner()

        setupTab()
        setupTab2()
        setupTab3()

        // Drops the topic subscription named in unsubscribe, then joins the topic named in
        // subscribe, on every creation of this screen.
        unsubscribe()
        subscribe()
        // Opens a fixed web address in whatever app handles ACTION_VIEW.
        gotoSite.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.hatyaiwit.ac.th"))
            startActivity(intent)
        }
    }
    /**
     * Requests the first ten messages (start 0, rows 10); a reply that is empty or "[]" shows the
     * default announcement text instead.
     */
    private fun setupAnnounce(){
        var gsb = GsonObject()
        gsb.start = 0
        gsb.rows = 10
        var json = gson.toJson(gsb)
        var httpService = HttpService("messageList",json)
        doAsync(){
            var result = httpService.execute()
            uiThread{
                if(result.length > 0 && result != "[]"){
                    updateAnnounce(result)
                }else{
                    findViewById<TextView>(R.id.announce).setText(getString(R.string.announce_default))
                }
            }
        }
    }
    /**
     * Joins every item's description into one line, each followed by seven spaces; items "A" and
     * "B" give "A       B       ". The !! throws if JSArrayObject yields null, and each element
     * must be a JSON object with id and description, since get on a missing key returns null and
     * asInt/asString would then throw.
     */
    internal fun updateAnnounce(result: String){
        val al : ArrayList<String> = JSArrayObject(result).jsObject!!
        var str = ""
        for (a in al) {
            val jsonParser = JsonParser()
            val element = jsonParser.parse(a)
            val jo = element as JsonObject

            var s = ShowListObject()
            s.id = jo.get("id").asInt
            s.description = jo.get("description").asString

                str += s.description
                str += "       "
        }
        findViewById<TextView>(R.id.announce).setText(str)
        findViewById<TextView>(R.id.announce).requestFocus()
    }
    /**
     * The prompt is visible only when notifications are disabled, and hidden otherwise.
     */
    private fun setupNoti(noti_test: Boolean){
        if(!noti_test){
            setNoti.visibility = View.VISIBLE
        }else{
            setNoti.visibility = View.GONE
        }
    }
    /**
     * The count is compared as text, so only exactly "0" hides the badge; any other text is shown
     * as-is in noti_noti.
     */
    private fun setupAlert(alert_count: String){
        Log.e("alert_count",alert_count)
        if(alert_count != "0"){
            noti_noti.visibility = View.VISIBLE
            noti_noti.setText(alert_count)
        }else{
            noti_noti.visibility = View.GONE
        }
    }
    /**
     * Sends local_id and the current user id; a non-empty reply is expected to be a JSON object
     * carrying head_image and alert_count.
     */
    private fun setupHead(){
        var gsobj = GsonObject()
        gsobj.local_id = BaseURL().local_id
        gsobj.uid = user.getUserId()
        var json = Gson().toJson(gsobj)

        var httpService = HttpService("cpanel_app",json)
        doAsync(){
            var result = httpService.execute()
            uiThread{
                // The isDestroyed check skips replies that arrive after the activity is gone,
                // since Glide rejects loads started for a destroyed activity.
                if(result.length > 0 && result != "[]" && !isDestroyed){
                    setupHeadImage(result)
                }
            }
        }
    }
    /**
     * Loads the header banner image with a cross-fade and full disk caching, then updates the
     * alert badge from the same reply.
     */
    internal fun setupHeadImage(result: String){
        val jsonParser = JsonParser()
        val element = jsonParser.parse(result)

        val jo = element as JsonObject
        Glide.with(this).load(jo.get("head_image").asString)
            .crossFade()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header_banner)
        var alert_count = jo.get("alert_count").asString
        setupAlert(alert_count)
    }
    /**
     * Voice search is off; a submitted query opens SearchActivity with the text under the
     * "keyword" extra, and text changes are ignored.
     */
    private fun setupSearch(){
        search_view.setVoiceSearch(false)
        search_view.setCursorDrawable(R.drawable.custom_cursor)
        search_view.setEllipsize(true)
        search_view.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                var i = Intent(this@MainActivity,SearchActivity::class.java)
                i.putExtra("keyword",query)
                startActivity(i)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        search_view.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
            }

            override fun onSearchViewClosed() {
            }
        })
    }

    // Tabs
    private fun setupTab2() {
        // One tab holding ActivityFragment.
        mSectionsPagerAdapter2 = SectionsPagerAdapter2(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        container2.adapter = mSectionsPagerAdapter2
        // setupWithViewPager builds one tab per page and labels it with the adapter's
        // getPageTitle.
        tabs2.setupWithViewPager(container2)
    }
    private fun setupTab3() {
        // Two tabs, gallery then video.
        mSectionsPagerAdapter3 = SectionsPagerAdapter3(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        container3.adapter = mSectionsPagerAdapter3
        tabs3.setupWithViewPager(container3)
    }
    private fun setupTab() {
        // Three news tabs backed by NewsFragment, NewsFragment2 and NewsFragment3.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        container.adapter = mSectionsPagerAdapter
        tabs.setupWithViewPager(container)
    }
    // Custom Navigation
    fun customClickBottom(v: View) {
        // Passes the tapped view's id to CustomNavigationBottom.
        CustomNavigationBottom(this, v.id)
    }

    // Overriding
    override fun onBackPressed() {
        // Back closes an open search first, then an open drawer, and only then falls through to
        // the default behaviour.
        if (search_view.isSearchOpen) {
            search_view.closeSearch()
        } else if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        // Binding the toolbar's search item lets that item open search_view.
        var item = menu.findItem(R.id.action_search)
        search_view.setMenuItem(item)
        return true
    }

    // Navigation
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // CustomNavigation receives the selected item id; the drawer is then closed, and returning
        // true marks the item as selected.
        CustomNavigation(this, item.itemId)
        if(this.javaClass.simpleName != "MainActivity") finish()
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }
    // Setup User Info in Navigation //
    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        // A null tint list leaves the drawer icons in their own colours instead of tinting them.
        nav_view.itemIconTintList = null
        // Index 0 is the first header view of the NavigationView.
        header = nav_view.getHeaderView(0)

        // Click handlers are attached first, then checkLogin decides which header panel is
        // visible.
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        // LoginActivity gets "MainActivity" under the "redirect" extra.
        header.findViewById<Button>(R.id.login).setOnClickListener {
            var i = Intent(this@MainActivity, LoginActivity::class.java)
            i.putExtra("redirect", "MainActivity")
            startActivity(i)
        }
    }

    private fun setLogOut() {
        // Tapping logout shows a confirmation dialog; confirming runs logout and shows a short
        // toast, and cancelling only dismisses the dialog.
        header.findViewById<TextView>(R.id.logout).setOnClickListener {
            val builder = AlertDialog.Builder(this@MainActivity)
            builder.setMessage("ยืนยันการออกจากระบบ?")
            builder.setPositiveButton(
                "ยืนยัน",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        logout()
                        val toast: Toast = Toast.makeText(
                            getApplicationContext(),
                            "ออกจากระบบแล้ว",
                            Toast.LENGTH_SHORT
                        )
                        toast.show()
                    }
                })
            builder.setNegativeButton(
                "ยกเลิก",
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                    }
                })
            builder.show()
        }
    }
    /**
     * Exactly one of the not_login and loged_in panels is visible, chosen by the stored login
     * state; when logged in, the avatar and name are filled in as well.
     */
    private fun checkLogin() {
        user = User(this@MainActivity)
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
        // The avatar is centre-cropped into the circular image view and cached on disk.
        Glide.with(this).load(user.getUserAvatar())
            .centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(header.findViewById<CircleImageView>(R.id.avatar))
        header.findViewById<TextView>(R.id.fullname).text = user.getUserFullname()
    }
    /**
     * The Facebook session is closed only when the stored login type is "fb". Stored data is
     * cleared, the header is refreshed through checkLogin, and the alert badge is hidden.
     */
    fun logout() {
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
        noti_noti.visibility = View.GONE
    }

    // Set icon
    private fun setupIcon(){
        // INVISIBLE keeps the strip's space during loading, while an empty reply sets GONE and
        // removes it from the layout.
        iconAdapter.clearDataArray()
        icon.visibility = View.INVISIBLE
        var gsobj = GsonObject()
        gsobj.start = 0
        gsobj.rows = iconMaxRows
        var json = gson.toJson(gsobj)
        var httpService = HttpService(iconFunction,json)
        doAsync(){
            var result = httpService.execute()
            uiThread{
                if(result.length > 0 && result != "[]"){
                    updateIcon(result)
                }else{
                    icon.visibility = View.GONE
                }
            }
        }
    }
    /**
     * Fills the adapter and shows the icons in a horizontal, non-reversed list before making the
     * strip visible.
     */
    internal  fun updateIcon(result: String){
        var jsObj = JSArrayObject(result)
        iconList = jsObj.jsObject
        iconAdapter.addDataArray(iconList!!)

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_icon.layoutManager = layoutManager
        rv_icon.adapter = iconAdapter

        icon.visibility = View.VISIBLE
    }

    // Banner

    private fun setupBanner(){
        // Uses the same loading pattern as setupIcon: INVISIBLE while waiting, GONE on an empty
        // reply.
        bannerAdapter.clearDataArray()
        banner.visibility = View.INVISIBLE
        var gsobj = GsonObject()
        gsobj.start = 0
        gsobj.rows = bannerMaxRows
        var json = gson.toJson(gsobj)
        var httpService = HttpService(bannerFunction,json)
        doAsync(){
            var result = httpService.execute()
            uiThread{
                if(result.length > 0 && result != "[]"){
                    updateBanner(result)
                }else{
                    banner.visibility = View.GONE
                }
            }
        }
    }
    internal  fun updateBanner(result: String){
        banner.visibility = View.VISIBLE
        bannerList = JSArrayObject(result).jsObject
        bannerAdapter.addDataArray(bannerList!!)

        // Links the dot indicator to pager_hilight so the dots follow the current banner page.
        tabDots.setupWithViewPager(pager_hilight, true)
        pager_hilight.adapter = bannerAdapter
        // A reply that lands after onDestroy cancelled the timer starts no slideshow.
        if (!isDestroyed) startSlide()
    }
    /**
     * Cancelling the Timer stops any further scheduled slides once the activity is finishing.
     */
    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }
    private  fun startSlide(){
        // The first slide runs after 3000 ms and repeats every 8000 ms on the Timer's own thread,
        // so it only posts update to the main-thread handler.
        timer.schedule(object:TimerTask(){ // task to be scheduled
            override fun run() {
                handler.post(update)
            }
        }, 3000, 8000)
    }
    internal val update = Runnable {
        // With 3 banners, the pager shows 0, 1 and 2 while currentPage climbs to 3; the next run
        // sees 3 == count, resets to 0 and shows page 0 again. The postfix ++ passes the old value
        // before incrementing.
        if (currentPage == bannerAdapter.count) {
            currentPage = 0
        }
        pager_hilight.setCurrentItem(currentPage++, true)
    }
    // FCM
    fun showToken(){
        // Logs the current Firebase registration token.
        Log.i("token",FirebaseInstanceId.getInstance().getToken());
    }
    fun subscribe(){
        // Joins the FCM topic used for news pushes to this app.
        FirebaseMessaging.getInstance().subscribeToTopic("com.cv.hatyaiwit.news_android");
    }
    fun unsubscribe(){
        FirebaseMessaging.getInstance().unsubscribeFromTopic("com.cv.hatyaiwit.news");
    }
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * FragmentPagerAdapter calls getItem only for positions it has no fragment for yet;
         * positions outside 0 to 2 fall back to NewsFragment, and their title is null.
         */
        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> return NewsFragment()
                1 -> return NewsFragment2()
                2 -> return NewsFragment3()
            }
            return NewsFragment()
        }

        override fun getCount(): Int {
            return 3
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return getString(R.string.title_tab_news)
                1 -> return getString(R.string.title_tab_news2)
                2 -> return getString(R.string.title_tab_news3)
            }
            return null
        }
    }

    inner class SectionsPagerAdapter2(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * There is only one page, and every position yields ActivityFragment.
         */
        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> return ActivityFragment()
            }
            return ActivityFragment()
        }

        override fun getCount(): Int {
            return 1
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return getString(R.string.title_tab_activity)
            }
            return null
        }
    }
    inner class SectionsPagerAdapter3(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Position 0 is the gallery and 1 is video; any other position falls back to
         * GalleryFragment with a null title.
         */
        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> return GalleryFragment()
                1 -> return VideoFragment()
            }
            return GalleryFragment()
        }

        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return getString(R.string.title_tab_gallery)
                1 -> return getString(R.string.title_tab_video)
            }
            return null
        }
    }

}
