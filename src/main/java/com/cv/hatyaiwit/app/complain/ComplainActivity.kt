/*
 * Runs the first step of a complaint form. It needs a logged-in user, loads complaint categories
 * from a remote endpoint into a spinner, and lets the user attach gallery images, a camera photo
 * and a map location. It then serializes everything into JSON and hands it to ComplainActivity2.
 * The start path is onCreate, then the nav header and login check, then the connectivity check,
 * then init, which starts the async category fetch and wires the buttons. Picker, camera and map
 * results come back through onActivityResult and update the shared fields latitude, longitude and
 * mCurrentPhotoPath and the image adapter sl.
 */
package com.cv.hatyaiwit.app.complain

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.design.widget.NavigationView
import android.support.v4.content.FileProvider
import android.support.v4.view.GravityCompat
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.adapter.ImageComplainList
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.cv.hatyaiwit.app.library.utils.DialogCondition
import com.cv.hatyaiwit.app.library.utils.User
import com.cv.hatyaiwit.app.main.LoginActivity
import com.cv.hatyaiwit.app.map.MapsActivity
import com.darsh.multipleimageselect.activities.AlbumSelectActivity
import com.darsh.multipleimageselect.models.Image
import com.facebook.login.LoginManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_complain_1.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ComplainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var user: User
    private lateinit var header: View
    /**
     * Relative path given to HttpService when the category list is fetched.
     */
    private val functionName: String = "categoryList/?cmd=complain"
    private var pd: ProgressDialog? = null

    /**
     * Collects the form values in checkInputed and sendDataToNext before it is serialized into the
     * json_data extra.
     */
    private var gsobj: GsonObject = GsonObject()
    private var gson = Gson()
    /**
     * Id of the chosen category. An empty string means the placeholder row, because row 0 maps to
     * "" in cateid, and checkInputed treats that as missing.
     */
    private var cid_choose: String = ""

    /**
     * Both coordinates stay empty strings until the map returns a result, and they are sent that
     * way if no location was picked.
     */
    private var latitude: String = ""
    private var longitude: String = ""
    private lateinit var dc: DialogCondition

    private var json: String = ""
    private val iService = ConnectionServices()

    /**
     * alist holds one raw JSON string per category, while catelist and cateid are parallel lists:
     * spinner row i shows catelist[i] and selects cateid[i].
     */
    private var alist = ArrayList<String>()
    private val catelist = ArrayList<String>()
    private var cateid = ArrayList<String>()
    /**
     * Request codes let onActivityResult tell results apart; the gallery picker uses the literal
     * 2000 instead of one of these.
     */
    private val REQUEST_IMAGE_CAPTURE: Int = 123
    private val REQUEST_TAKE_PHOTO: Int = 111
    private val REQUEST_MAP: Int = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complain_1)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        setupNavigationUser()

        checkInternetAlert()

    }

    /**
     * Re-reads the login state each time the activity comes to the front. checkLogin opens
     * LoginActivity when logged out, so returning from it still logged out closes this form
     * instead of showing it.
     */
    override fun onResume() {
        super.onResume()
        recheckLogin()
    }

    private fun recheckLogin() {
        // A fresh User is built each time so the check sees state changed by the login screen.
        user = User(this)
        if (!user.getLogInState()) {
            finish()
        }
    }

    private fun setupNavigationUser() {
        nav_view.setNavigationItemSelectedListener(this)
        nav_view.setItemIconTintList(null)
        // Header view 0 holds both the logged-out and logged-in sections toggled by checkLogin.
        header = nav_view.getHeaderView(0)
        setLoginButton()
        setLogOut()
        checkLogin()
    }

    private fun setLoginButton() {
        header.findViewById<Button>(R.id.login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val i = Intent(this@ComplainActivity, LoginActivity::class.java)
                this@ComplainActivity.startActivity(i)
            }
        })
    }

    private fun setLogOut() {
        header.findViewById<TextView>(R.id.logout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@ComplainActivity)
                builder.setMessage("ยืนยันการออกจากระบบ?")
                // Only the confirm button logs out; the toast is shown after logout has already
                // reopened the login screen.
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
            }
        })
    }

    /**
     * Shows exactly one of the two header sections. The logged-out branch also starts
     * LoginActivity with a "redirect" extra naming this activity.
     */
    private fun checkLogin() {

        user = User(this)
        if (user.getLogInState()) {
            header.findViewById<LinearLayout>(R.id.not_login).setVisibility(View.GONE)
            header.findViewById<LinearLayout>(R.id.loged_in).setVisibility(View.VISIBLE)
            setLogInNav()
        } else {

            header.findViewById<LinearLayout>(R.id.not_login).setVisibility(View.VISIBLE)
            header.findViewById<LinearLayout>(R.id.loged_in).setVisibility(View.GONE)

            val i = Intent(this, LoginActivity::class.java)
            i.putExtra("redirect", "ComplainActivity")
            startActivity(i)

        }
    }

    private fun setLogInNav() {
        Log.e("userFullname", user.getUserFullname())
        val view = header.findViewById<TextView>(R.id.fullname)
        view.text = user.getUserFullname()
    }

    /**
     * Facebook sessions are closed through the SDK before local user data is cleared. checkLogin
     * then sees the logged-out state and opens the login screen.
     */
    fun logout() {
        if (user.getLogInType() == "fb") {
            LoginManager.getInstance().logOut()
        }
        user.clearUserData()
        checkLogin()
    }

    /**
     * The form is only set up when a connection exists; otherwise the scroll view is replaced by
     * the status message and nothing retries.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val textStatus = resources.getString(R.string.no_internet)
            show_status(true, textStatus)
        } else {
            init()
        }
    }

    /**
     * The scroll view and the status block are shown one at a time; text is only written when the
     * status is shown.
     */
    private fun show_status(is_show: Boolean, text: String = "") {

        if (is_show) {
            findViewById<ScrollView>(R.id.scrollView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_status).text = text
        } else {
            findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.show_status).visibility = View.GONE
        }
    }

    /**
     * Starts the async category fetch first so it runs while the condition dialog is on screen.
     */
    private fun init() {
        callGetSyncCate()
        initConditionDialog()
        initOption()

        // The next button validates before anything is sent on.
        findViewById<Button>(R.id.next_btn).setOnClickListener(object : View.OnClickListener  {
            override fun onClick(v: View) {
                checkInputed()
            }
        })
    }

    private fun initConditionDialog() {
        dc = DialogCondition(this)
        dc.show()
    }

    private fun initOption() {
        findViewById<LinearLayout>(R.id.choose_img).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setChooseImage()
            }
        })
        findViewById<LinearLayout>(R.id.choose_camera).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setOpenCamera()
            }
        })

        findViewById<LinearLayout>(R.id.choose_location).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setOpenMap()
            }
        })

        initImage()
    }

    /**
     * MapsActivity is expected to return "latitude" and "longitude" string extras.
     */
    private fun setOpenMap() {
        val i = Intent(this, MapsActivity::class.java)
        startActivityForResult(i, REQUEST_MAP)
    }

    private fun setOpenCamera() {

        dispatchTakePictureIntent()
    }

    private var mCurrentPhotoPath: String? = null

    /**
     * Proceeds only when some app can handle image capture and the target file was created. An
     * IOException is swallowed, so the tap then does nothing.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match a FileProvider declared for this app, or getUriForFile
                // throws IllegalArgumentException.
                val photoURI = FileProvider.getUriForFile(this,
                        "th.go.krc.app.fileprovider",
                        photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)

            }
        }
    }

    /**
     * Files go into a subfolder of the app's external pictures directory. createTempFile inserts a
     * random part between the timestamp prefix and .jpg, so two photos taken in the same second
     * still get distinct names.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "CitizenGuide");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        // Remember the path for handling the camera result
        mCurrentPhotoPath = image.absolutePath
        // The path was stored in mCurrentPhotoPath because the capture result is read back from
        // that file in onActivityResult.
        return image
    }

    private fun setChooseImage() {
        val intent = Intent(this@ComplainActivity, AlbumSelectActivity::class.java)
        // A limit of 5 is passed to the album picker, whose result comes back under request code
        // 2000.
        intent.putExtra("limit", 5)
        startActivityForResult(intent, 2000)
    }

    /**
     * The adapter created here is replaced in initImage, so the RecyclerView and the click
     * listener use the same instance.
     */
    private var sl = ImageComplainList(this)

    private fun initImage() {
        sl = ImageComplainList(this)
        findViewById<RecyclerView>(R.id.recycler_image).adapter = sl
        findViewById<RecyclerView>(R.id.recycler_image).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Only the "removeItem" event re-evaluates whether the image strip should stay visible.
        sl.setOnItemClickedListener(object : ImageComplainList.OnItemClickedListener {
            override fun onItemClicked(boo: String) {
                if (boo == "removeItem") {
                    checkHaveImage()
                }
            }
        })

    }

    /**
     * The image strip is visible only while the adapter holds at least one item.
     */
    private fun checkHaveImage() {
        Log.e("getItemCount", sl.getItemCount().toString())
        if (sl.getItemCount() > 0) {
            findViewById<LinearLayout>(R.id.show_img).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.show_img).visibility = View.GONE
        }
    }


    /**
     * Builds the spinner rows with the placeholder first. For example, two fetched items give
     * catelist [placeholder, s1, s2] and cateid ["", id1, id2], so choosing row 2 sets cid_choose
     * to id2. It runs after every fetch, including a failed one, and hides the progress bar at the
     * end.
     */
    fun setup_spinner() {
        catelist.add(resources.getString(R.string.complain_select_subject))
        cateid.add("")

        val size = alist.size
        for (index in 0..(size-1)) {
            val item =  alist[index]
            val jsonParser = JsonParser()

            //Parse json string to obj
            val jo = jsonParser.parse(item) as JsonObject
            catelist.add(jo.get("subject").asString)
            cateid.add(jo.get("id").asString)
        }

        var adapterCate = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, catelist)
        findViewById<Spinner>(R.id.spinner).adapter = adapterCate
        findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The position indexes cateid directly because it is kept parallel to catelist.
                cid_choose = cateid[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        toggleProcessing("hide")
    }

    /**
     * Both the category and the description are required. The description is checked second, so
     * when both are empty, focus goes to the description.
     */
    private fun checkInputed() {

        findViewById<EditText>(R.id.desc).error = null

        gsobj.cid = cid_choose
        gsobj.description = findViewById<EditText>(R.id.desc).text.toString()
        // The user id comes from the stored login data loaded in onResume.
        gsobj.uid = user.getUserId()

        var cancel = false
        var focusView: View? = null

        if (TextUtils.isEmpty(gsobj.cid)) {
            // Spinner has no error API, so the error is set on the TextView of the selected row.
            var textCidchoose = findViewById<Spinner>(R.id.spinner).selectedView as TextView
            textCidchoose.error = getString(R.string.error_field_required)
            focusView = findViewById<Spinner>(R.id.spinner)
            cancel = true
        }

        if (TextUtils.isEmpty(gsobj.description)) {
            findViewById<EditText>(R.id.desc).error = getString(R.string.error_field_required)
            focusView = findViewById<EditText>(R.id.desc)
            cancel = true
        }

        if (cancel) {
            // There was an error; don't continue and focus the field with the error.
            focusView!!.requestFocus()
        } else {
            sendDataToNext()
        }

    }

    /**
     * The description is copied into both description and sendText, the optional subject field
     * goes to sendName, and the images go in as the adapter's string form.
     */
    private fun sendDataToNext() {

        gsobj.cid = cid_choose
        gsobj.img_path = sl.getDataToString()
        gsobj.sendName = findViewById<EditText>(R.id.subject).text.toString()
        gsobj.sendText = findViewById<EditText>(R.id.desc).text.toString()
        gsobj.latitude = latitude
        gsobj.longtitude = longitude

        json = Gson().toJson(gsobj)

        val i = Intent(this, ComplainActivity2::class.java)
        i.putExtra("json_data", json)
        startActivity(i)
    }

    /**
     * Any value other than "show" hides the progress bar; the null checks tolerate a layout
     * without it.
     */
    private fun toggleProcessing(process: String) {

        if (process == "show") {
            val pb_sync_cate = findViewById<ProgressBar>(R.id.progressBar)
            if (pb_sync_cate != null) {
                pb_sync_cate.visibility = View.VISIBLE
            }
        } else {
            val pb_sync_cate = findViewById<ProgressBar>(R.id.progressBar)
            if (pb_sync_cate != null) {
                pb_sync_cate.visibility = View.GONE
            }
        }

    }

    /**
     * HttpService runs inside doAsync off the main thread, and the result is only handled inside
     * uiThread, where views can be touched.
     */
    private fun callGetSyncCate() {
        toggleProcessing("show")

        val httpService = HttpService(functionName, "");


        doAsync {
            val result = httpService.execute()
            uiThread {

                // An empty array leaves the spinner with its placeholder alone; an empty body (a
                // failed fetch) also shows the no-internet status in place of the form.
                if (result.length > 0) {
                    // "[]" is skipped so an empty list is not parsed, leaving alist as it was.
                    if (result != "[]") {
                        val lobj = JSArrayObject(result)
                        alist = lobj.getJSObject()!!
                    }
                } else {
                    show_status(true, resources.getString(R.string.no_internet))
                }
                // Runs in every branch so the placeholder row is always added and the progress bar
                // is always hidden.
                setup_spinner()

            }
        }

    }

    /**
     * Back closes an open drawer first and only otherwise leaves the activity.
     */
    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * CustomNavigation receives the selected item id. Because the class is final, its simple name
     * is ComplainActivity, so this activity always finishes after a menu choice.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        CustomNavigation(this, item.itemId)
        if (this.javaClass.simpleName != "MainActivity") {
            finish()
        }
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The three request codes are checked independently, and results that are not RESULT_OK are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 2000 && resultCode == Activity.RESULT_OK && data != null) {
            val images = data.getParcelableArrayListExtra<Image>("images")
            addImages(images!!)
        }

        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            val images = ArrayList<String>()
            // The photo path comes from the field set in createImageFile, since the camera wrote
            // to that file.
            images.add(mCurrentPhotoPath.toString())
            // A media-scan broadcast lets the new photo appear in gallery apps.
            galleryAddPic()
            addImagesPath(images)
        }

        if (requestCode == REQUEST_MAP && resultCode == Activity.RESULT_OK) {
            // The map result must carry data with both coordinate extras.
            var lat = data!!.getStringExtra("latitude")
            var lon = data.getStringExtra("longitude")
            Log.i("lat", lat)
            Log.i("lon", lon)

            latitude = lat
            longitude = lon
            // The location is shown as "lat, lon" and its block is revealed.
            findViewById<TextView>(R.id.latlon).setText(lat+", "+lon)
            findViewById<LinearLayout>(R.id.block_location).setVisibility(View.VISIBLE)
        }
    }

    private fun galleryAddPic() {
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).also { mediaScanIntent ->
            val f = File(mCurrentPhotoPath!!)
            mediaScanIntent.data = Uri.fromFile(f)
            sendBroadcast(mediaScanIntent)
        }
    }

    /**
     * Both add paths update the adapter and then refresh the strip's visibility.
     */
    private fun addImages(al: ArrayList<Image>) {
        sl.addDataArray(al)
        checkHaveImage()
        sl.getDataToString()
    }
    private fun addImagesPath(al: ArrayList<String>) {
        sl.addDataArrayPath(al)
        checkHaveImage()
        sl.getDataToString()
    }

    /**
     * applyDimension multiplies dp by the display density before rounding; for example, 8 dp at
     * density 2.0 gives 16 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics))
    }
}
