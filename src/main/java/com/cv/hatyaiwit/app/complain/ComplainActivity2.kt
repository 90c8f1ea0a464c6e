/*
 * Second step of filing a complaint. It reads the complaint data from the intent extra json_data,
 * prefills the reporter's contact form from the stored user, and posts both together as one
 * multipart form. onCreate parses the JSON into gsobj and images_path and prefills the text
 * fields. If the device is online, init builds the success dialog, sets up the send button and
 * fills the spinners, starting with a province fetch; choosing a province then fetches its amphur
 * list. On send, checkRequired copies and validates the fields, upload enqueues the POST, and
 * Upload1 handles the reply on the UI thread.
 */
package com.cv.hatyaiwit.app.complain

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.module.CustomNavigation
import com.cv.hatyaiwit.app.library.service.BaseURL
import com.cv.hatyaiwit.app.library.service.ConnectionServices
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.service.JSArrayObject
import com.cv.hatyaiwit.app.library.utils.User
import com.cv.hatyaiwit.app.main.LoginActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.jetbrains.anko.doAsync
import org.json.JSONException
import org.json.JSONObject

class ComplainActivity2 : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Collects every value sent in the upload: complaint fields from initJson, choices from the
     * spinner listeners, and text fields copied in checkRequired.
     */
    private var gsobj = GsonObject()
    /**
     * Appended to BaseURL().appURL to form the POST target in upload.
     */
    private val functionName = "complainAdd"

    /**
     * Success dialog built in init, which runs only when checkInternetAlert finds a connection.
     */
    private lateinit var ad: AlertDialog
    private lateinit var header: View
    private lateinit var user: User
    private var gson = Gson()
    private val iService = ConnectionServices()
    /**
     * Each entry is a JSON object string whose "img" field holds a local file path; upload turns
     * each one into a form part.
     */
    private var images_path = ArrayList<String>()
    /**
     * Raw JSON from the launching intent, parsed by initJson.
     */
    private var json_data = ""

    /**
     * Progress dialog assigned in upload; showMessage and Upload1 dismiss it, so they rely on
     * upload having run first.
     */
    private lateinit var dialog: ProgressDialog

    private var province_name = ""
    /**
     * Set by the province spinner listener and empty while the placeholder is chosen;
     * checkRequired copies it into gsobj and flags the field when empty.
     */
    private var province_id = ""
    private var amphur_name = ""
    /**
     * Set by the amphur spinner listener in the same way, and likewise checked in checkRequired.
     */
    private var amphur_id = ""
    var alist = ArrayList<String>()

    private var provinceList = ArrayList<String>()
    /**
     * Index-aligned with provinceList: entry 0 is the placeholder with id "", and entry i+1 holds
     * the id of the i-th fetched province.
     */
    private var provinceId = ArrayList<String>()
    private var amphurList = ArrayList<String>()
    /**
     * Index-aligned with amphurList, with the same placeholder at index 0.
     */
    private var amphurId = ArrayList<String>()
    private var titleList = ArrayList<String>()
    private var wantCallList = ArrayList<String>()
    private var contact2List = ArrayList<String>()

    /**
     * Spinner indexes to preselect, found by matching the stored user's values; each stays 0 when
     * nothing matches.
     */
    private var provincePosition = 0
    private var amphurPosition = 0
    private var spinnerPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complain_2)
        // The !! requires the launching intent to carry extras.
        val b = intent.extras!!
        json_data = b.getString("json_data")
        Log.d("json_data", json_data)
        images_path = ArrayList()

        // checkLogin prefills the text fields first, and checkInternetAlert then decides whether
        // the rest of the form is set up at all.
        checkLogin()
        initJson()
        checkInternetAlert()
    }

    /**
     * Copies the complaint fields from json_data into gsobj. A missing key throws JSONException,
     * which is caught and logged, so the keys after it stay unset.
     */
    private fun initJson() {
        try {
            val jo = JSONObject(this.json_data)
            gsobj.cid = jo.get("cid").toString()
            gsobj.sendName = jo.get("sendName").toString()
            gsobj.sendText = jo.get("sendText").toString()
            gsobj.latitude = jo.get("latitude").toString()
            gsobj.longtitude = jo.get("longtitude").toString()
            gsobj.img_path = jo.get("img_path").toString()
            Log.d("img_path", gsobj.img_path)

            // The literal string "[]" marks an empty image list; images_path then stays empty and
            // no image parts are sent.
            if (gsobj.img_path != "[]") {
                setImagesPath()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Fills images_path with one JSON string per image; on a JSONException it keeps the empty list
     * set in onCreate.
     */
    private fun setImagesPath() {
        try {
            val lobj = JSArrayObject(gsobj.img_path!!)
            this.images_path = lobj.getJSObject()!!
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    override fun onResume() {
        super.onResume()
        recheckLogin()
    }

    /**
     * Runs on every resume, including the first one after onCreate, and finishes this screen
     * whenever the stored user is not logged in.
     */
    private fun recheckLogin() {
        user = User(this)
        if (!user.getLogInState()) {
            finish()
        }
    }

    /**
     * Prefills the contact fields from the stored user, or starts LoginActivity when no one is
     * logged in; in that case onCreate still goes on afterwards.
     */
    private fun checkLogin() {
        user = User(this)
        if (user.getLogInState()) {
            findViewById<EditText>(R.id.fname).setText(user.getUserFname())
            findViewById<EditText>(R.id.lname).setText(user.getUserLname())
            findViewById<EditText>(R.id.tel).setText(user.getUserPhone())
            findViewById<EditText>(R.id.email).setText(user.getUserEmail())
            findViewById<EditText>(R.id.address).setText(user.getUserAddress())
            findViewById<EditText>(R.id.tambon).setText(user.getUserTambon())
            findViewById<EditText>(R.id.numberpost).setText(user.getUserPostcode())
            Log.e("post", user.getUserPostcode())
        } else {
            val i = Intent(this, LoginActivity::class.java)
            startActivity(i)
        }
    }

    /**
     * Fills the navigation header with the avatar, loaded by Glide and cached on disk, and the
     * full name; header is lateinit and must be assigned before this runs.
     */
    private fun setLogInNav() {
        Log.e("userFullname", user.getUserFullname())
        val manager = Glide.with(this)
        val builder = manager.load(user.getUserAvatar()).centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
        builder.into(header.findViewById<View>(R.id.avatar) as CircleImageView)

        val textView = header.findViewById<View>(R.id.fullname) as TextView
        textView.text = user.getUserFullname()
    }

    /**
     * When offline, the scroll view is hidden and init is skipped, so the send button, success
     * dialog and spinners are never set up.
     */
    private fun checkInternetAlert() {
        if (!iService.isInternetConnected(this)) {
            val text = resources.getString(R.string.no_internet)
            show_status(true, text)
        } else {
            init()
        }
    }

    /**
     * Hides the form's scroll view when is_show is true and shows it otherwise.
     */
    private fun show_status(is_show: Boolean, message: String = "") {

        if (is_show) {
            findViewById<ScrollView>(R.id.scrollView).visibility = View.GONE
        } else {
            findViewById<ScrollView>(R.id.scrollView).visibility = View.VISIBLE
        }

    }

    /**
     * Clears the login-type fields, builds the non-cancelable success dialog whose button opens
     * FollowComplainActivity, sets up the send button, hides both progress views and fills the
     * spinners.
     */
    private fun init() {
        this.gsobj.login_type = ""
        this.gsobj.facebook_id = ""

        val builder = AlertDialog.Builder(this)

        builder.setCancelable(false)
        builder.setMessage(resources.getString(R.string.message_success))
        builder.setNegativeButton("ตกลง") { dialog, id ->
            goFollowComplain()
        }
        ad = builder.create()

        setupSendBtn()

        toggleProcessing("gone")
        toggleProcessing2("gone")
        init_spinner()

    }

    /**
     * Any value other than "show" hides the province progress view.
     */
    internal fun toggleProcessing(s: String) {
        if (s == "show") {
            findViewById<View>(R.id.progressing).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.progressing).visibility = View.GONE
        }
    }

    /**
     * Same rule for the amphur progress view.
     */
    internal fun toggleProcessing2(s: String) {
        if (s == "show") {
            findViewById<View>(R.id.progressing2).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.progressing2).visibility = View.GONE
        }
    }

    /**
     * The amphur spinner starts with only its placeholder; its real list is requested once a
     * province is chosen.
     */
    private fun init_spinner() {
        setTitleList()
        setWantCall()
        setContact2()

        clearAmphur()
        callGetSync("provinceList", "province")
    }

    /**
     * The type tag picks which progress view to show: "province" shows the first, "amphur" the
     * second, and any other tag shows neither. The request runs on a background thread through
     * doAsync, with fn as the service function name.
     */
    private fun callGetSync(fn: String, type: String) {
        if (type == "province") {
            toggleProcessing("show")
        } else if (type == "amphur") {
            toggleProcessing2("show")
        }
        val httpService = HttpService(fn, "")
        doAsync { CallGetSync1(this@ComplainActivity2, httpService, type).execute() }
    }

    /**
     * Preselects the title that matches the stored user's prefix; a prefix equal to the third
     * entry gives spinnerPosition 2, and with no match the first entry stays selected.
     */
    private fun setTitleList() {
        user = User(this)
        titleList = ArrayList()
        val tt = arrayOf("นาย", "นาง", "นางสาว")
        for (i in tt.indices) {
            titleList.add(tt[i])
            if (tt[i] == user.getUserPrefix()) {
                spinnerPosition = i
            }
        }
        val cate = ArrayAdapter(this,
                android.R.layout.simple_dropdown_item_1line, titleList)
        findViewById<Spinner>(R.id.spin_title).setAdapter(cate)
        findViewById<Spinner>(R.id.spin_title).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // gsobj.title is set only through this listener; wantCall and contact2 below get
                // their values the same way.
                gsobj.title = titleList[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        })
        findViewById<Spinner>(R.id.spin_title).setSelection(spinnerPosition, false)
    }

    /**
     * Two fixed choices, with the first selected by default; setContact2 below follows the same
     * pattern.
     */
    private fun setWantCall() {
        wantCallList = ArrayList()
        val tt = arrayOf("ต้องการ", "ไม่ต้องการ")
        for (i in tt.indices) {
            wantCallList.add(tt[i])
        }
        val cate = ArrayAdapter(this,
                android.R.layout.simple_dropdown_item_1line, wantCallList)
        findViewById<Spinner>(R.id.wantCall).setAdapter(cate)
        findViewById<Spinner>(R.id.wantCall).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                gsobj.wantCall = wantCallList[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        })
        findViewById<Spinner>(R.id.wantCall).setSelection(0, false)
    }

    private fun setContact2() {
        contact2List = ArrayList()
        val tt = arrayOf("เบอร์โทรศัพท์", "อีเมล์")
        for (i in tt.indices) {
            contact2List.add(tt[i])
        }
        val cate = ArrayAdapter(this,
                android.R.layout.simple_dropdown_item_1line, contact2List)
        findViewById<Spinner>(R.id.contact2).setAdapter(cate)
        findViewById<Spinner>(R.id.contact2).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                gsobj.contact2 = contact2List[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        })
        findViewById<Spinner>(R.id.contact2).setSelection(0, false)
    }

    private fun setupSendBtn() {
        (findViewById<Button>(R.id.send_btn)).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                checkRequired()
            }
        })
    }

    /**
     * Clears old errors, copies the form into gsobj, then checks each field in a fixed order.
     * Every failing check overwrites focusView, so focus lands on the last failure: with fname and
     * email both empty, email gets focus. Only when all checks pass does upload run.
     */
    private fun checkRequired() {
        user = User(this)

        findViewById<EditText>(R.id.fname).setError(null)
        findViewById<EditText>(R.id.lname).setError(null)
        findViewById<EditText>(R.id.address).setError(null)
        findViewById<EditText>(R.id.tambon).setError(null)
        findViewById<EditText>(R.id.numberpost).setError(null)
        findViewById<EditText>(R.id.tel).setError(null)
        this.gsobj.fname = findViewById<EditText>(R.id.fname).text.toString()
        this.gsobj.lname = findViewById<EditText>(R.id.lname).text.toString()
        this.gsobj.address = findViewById<EditText>(R.id.address).text.toString()
        this.gsobj.province_id = province_id
        this.gsobj.amphur_id = amphur_id
        this.gsobj.tambon = findViewById<EditText>(R.id.tambon).text.toString()
        this.gsobj.numberpost = findViewById<EditText>(R.id.numberpost).text.toString()
        this.gsobj.tel = findViewById<EditText>(R.id.tel).text.toString()
        this.gsobj.email = findViewById<EditText>(R.id.email).text.toString()

        var cancel = false
        var focusView: View? = null

        // For spinners the error goes on the selected item's TextView, since a Spinner has no
        // setError.
        if (TextUtils.isEmpty(this.gsobj.province_id)) {
            val textProvince = findViewById<Spinner>(R.id.province).getSelectedView() as TextView
            textProvince.setError(getString(R.string.error_field_required))
            focusView = findViewById<Spinner>(R.id.province)
            cancel = true
        }
        if (TextUtils.isEmpty(this.gsobj.amphur_id)) {
            val textAmphur = findViewById<Spinner>(R.id.amphur).getSelectedView() as TextView
            textAmphur.setError(getString(R.string.error_field_required))
            focusView = findViewById<Spinner>(R.id.amphur)
            cancel = true
        }
        if (TextUtils.isEmpty(this.gsobj.numberpost)) {
            findViewById<EditText>(R.id.numberpost).setError(getString(R.string.error_field_required))
            focusView = findViewById<EditText>(R.id.numberpost)
            cancel = true
        }
        if (TextUtils.isEmpty(this.gsobj.tambon)) {
            findViewById<EditText>(R.id.tambon).setError(getString(R.string.error_field_required))
            focusView = findViewById<EditText>(R.id.tambon)
            cancel = true
        }
        if (TextUtils.isEmpty(this.gsobj.fname)) {
            findViewById<EditText>(R.id.fname).setError(getString(R.string.error_field_required))
            focusView = findViewById<EditText>(R.id.fname)
            cancel = true
        }
        if (TextUtils.isEmpty(this.gsobj.lname)) {
            findViewById<EditText>(R.id.lname).setError(getString(R.string.error_field_required))
            focusView = findViewById<EditText>(R.id.lname)
            cancel = true
        }
        if (TextUtils.isEmpty(this.gsobj.address)) {
            findViewById<EditText>(R.id.address).setError(getString(R.string.error_field_required))
            focusView = findViewById<EditText>(R.id.address)
            cancel = true
        }
        if (TextUtils.isEmpty(this.gsobj.tel)) {
            findViewById<EditText>(R.id.tel).setError(getString(R.string.error_field_required))
            focusView = findViewById<EditText>(R.id.tel)
            cancel = true
        } else if (findViewById<EditText>(R.id.tel).getText().length < 8) {
            findViewById<EditText>(R.id.tel).setError(getString(R.string.error_tel))
            focusView = findViewById<EditText>(R.id.tel)
            cancel = true
        }
        if (TextUtils.isEmpty(this.gsobj.email)) {
            findViewById<EditText>(R.id.email).setError(getString(R.string.error_field_required))
            focusView = findViewById<EditText>(R.id.email)
            cancel = true
        } else if (!(this.gsobj.email!!.contains("@") && this.gsobj.email!!.contains("."))) {
            findViewById<EditText>(R.id.email).setError(getString(R.string.error_invalid_email))
            focusView = findViewById<EditText>(R.id.email)
            cancel = true
        }

        // focusView is non-null here because every branch that sets cancel also sets it.
        if (cancel) {
            focusView!!.requestFocus()
        } else {
            upload()
        }
    }

    /**
     * Builds the multipart body: one part per image file that still exists, then the text fields.
     * The outcome is shown when the reply comes, by Upload1.
     */
    private fun upload() {
        // Modal, indeterminate dialog; it is assigned here so that showMessage and Upload1 can
        // dismiss it.
        dialog = ProgressDialog.show(this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true)
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        Log.d("images_path", " " + images_path.size)
        val size = images_path.size
        // Part names follow the list index, so when the first file is missing the parts start at
        // img1.
        for (i in 0 until size) {
            val imageJson = images_path.get(i)
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(imageJson) as JsonObject
            val file_path = jo.get("img").asString
            val file = File(file_path)
            Log.d("img $i", file_path)

            if (file.exists()) {
                // A path whose extension has no known MIME type makes getMimeType return null; such
                // a file is sent as application/octet-stream.
                val mimeType = getMimeType(file_path) ?: "application/octet-stream"
                val MEDIA_TYPE = MediaType.parse(mimeType)
                builder.addFormDataPart("img$i", file.name, RequestBody.create(MEDIA_TYPE, file))
            } else {
                Log.d("upload", "file not exist ")
            }
        }
        // The text fields follow the image parts; uid comes from the stored user.
        builder.addFormDataPart("cid", gsobj.cid)
        builder.addFormDataPart("title", gsobj.title)
        builder.addFormDataPart("fname", gsobj.fname)
        builder.addFormDataPart("lname", gsobj.lname)
        builder.addFormDataPart("address", gsobj.address)
        builder.addFormDataPart("tambon", gsobj.tambon)
        builder.addFormDataPart("numberpost", gsobj.numberpost)
        builder.addFormDataPart("province", gsobj.province_id)
        builder.addFormDataPart("amphur", gsobj.amphur_id)
        builder.addFormDataPart("tel", gsobj.tel)
        builder.addFormDataPart("email", gsobj.email)
        builder.addFormDataPart("wantCall", gsobj.wantCall)
        builder.addFormDataPart("contact2", gsobj.contact2)
        builder.addFormDataPart("platform", "android")

        builder.addFormDataPart("sendName", gsobj.sendName)
        builder.addFormDataPart("sendText", gsobj.sendText)
        builder.addFormDataPart("latitude", gsobj.latitude)
        builder.addFormDataPart("longtitude", gsobj.longtitude)
        builder.addFormDataPart("facebook_id", gsobj.facebook_id)
        builder.addFormDataPart("login_type", gsobj.login_type)
        builder.addFormDataPart("uid", user.getUserId())

        val requestBody = builder.build()
        val baseurl_app = BaseURL().appURL
        val request = Request.Builder()
                .url(baseurl_app + functionName)
                .post(requestBody)
                .build()

        // enqueue runs the call off the main thread and reports the result to Upload1.
        val client = OkHttpClient.Builder().build()
        val call = client.newCall(request)
        call.enqueue(Upload1())
    }

    /**
     * Reply of the complainAdd upload: the status "success" shows the success dialog, any other
     * status its "msg", and a failed call or a reply that is not JSON the no-internet text.
     */
    inner class Upload1 : Callback {

        /**
         * Called on OkHttp's thread, so the message is shown through runOnUiThread.
         */
        override fun onFailure(call: Call, e: IOException) {
            runOnUiThread { showMessage(resources.getString(R.string.no_internet)) }
        }

        override fun onResponse(call: Call, response: Response) {
            // The body is read here, off the main thread; a reply that is not JSON becomes an
            // object whose only key is msg.
            val jo = try { JSONObject(response.body()!!.string()) } catch (e: JSONException) { JSONObject().put("msg", resources.getString(R.string.no_internet)) }
            runOnUiThread {
                if (jo.optString("status") == "success") {
                    // On success, a logged-in user's stored profile is updated from gsobj before
                    // the success dialog opens.
                    if (!user.getLogInState()) {
                        finish()
                    } else {
                        updateProfile()
                    }
                    dialog.dismiss()
                    ad.show()
                } else {
                    showMessage(jo.optString("msg"))
                }
            }
        }
    }

    /**
     * Must come after upload, which assigns dialog; the plain alert leaves the user on the form.
     */
    private fun showMessage(message: String) {
        dialog.dismiss()
        AlertDialog.Builder(this).setMessage(message).setPositiveButton("ตกลง", null).show()
    }

    /**
     * Writes the submitted contact values back to the stored user so later prefills show them:
     * "fb" logins update email and phone only, "normal" logins also the names and full name, and
     * other types update nothing.
     */
    private fun updateProfile() {
        if (user.getLogInType() == "fb") {
            user.setUserEmail(this.gsobj.email!!)
            user.setUserPhone(this.gsobj.tel!!)

        } else if (user.getLogInType() == "normal") {
            user.setUserFullname(this.gsobj.fname + " " + this.gsobj.lname)
            user.setUserFname(this.gsobj.fname!!)
            user.setUserLname(this.gsobj.lname!!)
            user.setUserEmail(this.gsobj.email!!)
            user.setUserPhone(this.gsobj.tel!!)
        }
    }

    /**
     * CustomNavigation handles the chosen item. This screen then finishes unless its class is
     * named MainActivity, the drawer closes from the start edge, and true marks the item as
     * handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        CustomNavigation(this, item.itemId)
        if (javaClass.simpleName != "MainActivity") {
            finish()
        }

        (findViewById<DrawerLayout>(R.id.drawer_layout)).closeDrawer(Gravity.START)
        return true
    }

    /**
     * Converts dp to pixels for the display density and rounds the result; at density 2.0, 16 dp
     * gives 32 px.
     */
    private fun dpToPx(dp: Int): Int {
        val r = resources
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(), r.displayMetrics))
    }

    /**
     * Finishes after starting FollowComplainActivity, so Back does not return to the submitted
     * form.
     */
    private fun goFollowComplain() {
        val i = Intent(this@ComplainActivity2, FollowComplainActivity::class.java)
        startActivity(i)
        finish()
    }

    /**
     * The extension comes from the path, e.g. "/x/photo.jpg" gives "jpg" and so "image/jpeg"; an
     * unknown extension gives null.
     */
    private fun getMimeType(url: String): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }

    /**
     * Builds the province spinner from the fetched JSON strings, each with "id" and "subject".
     * Index 0 is a placeholder with id "", so item i goes to position i+1; a user province equal
     * to the fourth item's id preselects position 4.
     */
    internal fun setProvince(al: ArrayList<String>) {
        provinceList.add(getResources().getString(R.string.complain_province))
        provinceId.add("")

        provincePosition = 0
        val size = al.size
        for (i in 0 until size) {
            val provinceJson = al.get(i)
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(provinceJson) as JsonObject
            provinceId.add(jo.get("id").asString)
            provinceList.add(jo.get("subject").asString)
            if (jo.get("id").asString == user.getUserProvince()) {
                provincePosition = i + 1
            }

        }

        val cate = ArrayAdapter(this,
                android.R.layout.simple_dropdown_item_1line, provinceList)
        findViewById<Spinner>(R.id.province).setAdapter(cate)
        findViewById<Spinner>(R.id.province).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // A real province stores its name and id and requests its amphur list, e.g. id
                // "90" fetches "amphurList/?province_id=90"; the placeholder clears the choice and
                // empties the amphur spinner.
                if (provinceId.get(position) != "") {
                    province_name = provinceList.get(position)
                    province_id = provinceId.get(position)
                    callGetSync("amphurList/?province_id=" + province_id, "amphur")
                } else {
                    province_name = ""
                    province_id = ""
                    clearAmphur()
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        })
        findViewById<Spinner>(R.id.province).setSelection(provincePosition, false)

    }

    /**
     * Rebuilds the amphur lists from scratch for each fetch, with the same placeholder-at-0 layout
     * as setProvince and the user's amphur preselected.
     */
    internal fun setAmphur(al: ArrayList<String>) {
        amphurList.clear()
        amphurId.clear()
        amphurList.add(getResources().getString(R.string.complain_amphur))
        amphurId.add("")

        amphurPosition = 0
        val size = al.size
        for (i in 0 until size) {
            val amphurJson = al.get(i)
            val jsonParser = JsonParser()
            val jo = jsonParser.parse(amphurJson) as JsonObject
            amphurId.add(jo.get("id").asString)
            amphurList.add(jo.get("subject").asString)
            // shift past the placeholder entry at index 0
            if (jo.get("id").asString == user.getUserAmphur()) {
                amphurPosition = i + 1
            }
        }

        val cate = ArrayAdapter(this,
                android.R.layout.simple_dropdown_item_1line, amphurList)
        findViewById<Spinner>(R.id.amphur).setAdapter(cate)
        findViewById<Spinner>(R.id.amphur).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Choosing the placeholder empties amphur_id, which checkRequired then reports as
                // missing.
                if (amphurId.get(position) != "") {
                    amphur_name = amphurList.get(position)
                    amphur_id = amphurId.get(position)
                } else {
                    amphur_name = ""
                    amphur_id = ""
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        })
        findViewById<Spinner>(R.id.amphur).setSelection(amphurPosition, false)
    }

    /**
     * Leaves only the placeholder; called before any province is chosen and again whenever the
     * province placeholder is picked.
     */
    private fun clearAmphur() {
        amphurList.clear()
        amphurId.clear()
        amphurList.add(resources.getString(R.string.complain_amphur))
        amphurId.add("")
        val cate = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, amphurList)
        findViewById<Spinner>(R.id.amphur).setAdapter(cate)
    }


}
