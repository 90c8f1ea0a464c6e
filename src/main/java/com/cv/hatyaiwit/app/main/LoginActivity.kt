/*
 * Runs the login screen, which signs a user in with a typed username and password or with a
 * Facebook account. Both paths go through checkUser, callGetSync, runLongTask and initSync, and
 * post a JSON body built from the shared GsonObject to the "complainLogin" service on a background
 * thread. The response returns to authen_login on the UI thread, which stores the profile through
 * User.login and leaves via gotoMain. The "redirect" extra decides which screen gotoMain opens.
 * Facebook results arrive through onActivityResult, so init_fb_login must create callbackManager
 * before any Facebook login starts.
 */
package com.cv.hatyaiwit.app.main

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import com.cv.hatyaiwit.app.MainActivity
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.complain.ComplainActivity
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.utils.User
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_login.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

import java.util.Arrays

class LoginActivity : AppCompatActivity() {
    /**
     * Created in setup_progress, so showProgress must not run before onCreate reaches that call.
     */
    private lateinit var progress: ProgressDialog
    private lateinit var user: User
    private val LOG = LoginActivity::class.java.simpleName
    /**
     * Passed to HttpService as the name of the remote function to call for every login attempt.
     */
    private val fn_name = "complainLogin"
    /**
     * Stays empty unless the starting intent carries a "redirect" extra; only the exact value
     * "ComplainActivity" changes where gotoMain goes.
     */
    private var redirect = ""

    /**
     * Reused by every attempt; initSync overwrites only the fields for the current login type, so
     * the other fields keep values from earlier attempts.
     */
    private val gsobj = GsonObject()
    private val gson = Gson()
    /**
     * Holds the last serialized request body and is written on the background thread inside
     * runLongTask.
     */
    private var json = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val extras = intent.extras
        if (extras != null) {
            redirect = intent.extras!!.getString("redirect")
        }

        user = User(this)
        // Runs before the progress dialog and listeners are set up; if a session exists, gotoMain
        // finishes the activity, but the rest of onCreate still runs.
        checkIsLogedIn()
        setup_progress()
        login.setOnClickListener { attemptLogin() }

        init_fb_login()
        login_fb.setOnClickListener { fb_login() }

        forgot_password.setOnClickListener { gotoForgotPassword() }
    }

    private fun gotoForgotPassword() {
        var intent = Intent(this, ForgotPasswordActivity::class.java)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Checks again on each return to this screen, so a login completed elsewhere also skips
        // it.
        checkIsLogedIn()
    }

    private var callbackManager: CallbackManager? = null
    private var profileTracker: ProfileTracker? = null

    private var accessToken: AccessToken? = null
    private var accessTokenTracker: AccessTokenTracker? = null

    private var fb_profile: Profile? = null

    private fun init_fb_login() {
        profileTracker = object : ProfileTracker() {
            override fun onCurrentProfileChanged(oldProfile: Profile?, currentProfile: Profile?) {
                // A profile change clears the stored "fb" session in User before the new profile
                // is kept.
                user.logout("fb")
                if (currentProfile != null) {
                    fb_profile = currentProfile
                }
            }
        }

        accessTokenTracker = object : AccessTokenTracker() {
            override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {

            }
        }

        if (AccessToken.getCurrentAccessToken() != null) {
            accessToken = AccessToken.getCurrentAccessToken()
        }
        // The SDK is initialized before the CallbackManager is created and registered below.
        FacebookSdk.sdkInitialize(applicationContext)
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // The callback runs after the Graph call completes and reads id, name, email and
                // picture.data.url, the fields requested in the parameters below.
                val request = GraphRequest.newMeRequest(loginResult.accessToken) { jsonObject, response ->
                    if (response.toString().isNotEmpty()) {

                        val id = jsonObject.getString("id")
                        val name = jsonObject.getString("name")
                        val email = jsonObject.getString("email")
                        val avatar = jsonObject.getJSONObject("picture")
                                .getJSONObject("data")
                                .getString("url")
                        // The Facebook email is passed as facebook_user and the display name as
                        // facebook_fullname; this path does not show the progress dialog.
                        checkUser("fb", id, email, name, avatar)
                    }
                }
                val parameters = Bundle()
                parameters.putString("fields", "id,name,email,picture.type(large)")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                Toast.makeText(
                        this@LoginActivity,
                        "Login Cancel",
                        Toast.LENGTH_LONG
                ).show()
            }

            override fun onError(exception: FacebookException) {
                Toast.makeText(
                        this@LoginActivity,
                        exception.message,
                        Toast.LENGTH_LONG
                ).show()
            }
        })
    }

    private fun fb_login() {
        // Opens the Facebook login flow; its result returns through onActivityResult to the
        // callback registered in init_fb_login.
        LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList(
                        "public_profile",
                        "email"
                )
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding, the registered FacebookCallback never receives the login
        // result.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    private fun checkIsLogedIn() {
        if (user.getLogInState()) {
            gotoMain()
        }
    }

    private fun setup_progress() {
        progress = ProgressDialog(this)
        progress.setCancelable(false);
        progress.setTitle("กำลังเข้าสู่ระบบ");
        progress.setMessage("กรุณารอสักครู่... ");
        progress.setIndeterminate(true);
    }

    private fun showProgress(boo: Boolean) {
        if (boo) {
            progress.show()
        } else {
            progress.dismiss()
        }
    }

    private fun gotoMain() {
        var intent = Intent(this, MainActivity::class.java)
        if (redirect == "ComplainActivity") {
            intent = Intent(this, ComplainActivity::class.java)
        }
        startActivity(intent)
        // Finishing removes the login screen from the back stack, so Back from the next screen
        // does not return here.
        finish()
    }

    /**
     * Validates the typed fields, marks each bad field with an error, and sends the request only
     * when every check passes.
     */
    private fun attemptLogin() {

        // Reset errors.
        username.error = null
        password.error = null

        // Store values at the time of the login attempt.
        val emailStr = username.text.toString()
        val passwordStr = password.text.toString()

        var cancel = false
        var focusView: View? = null

        // Check for a valid password.
        if (!isPasswordValid(passwordStr)) {
            password.error = getString(R.string.error_invalid_password)
            focusView = password
            cancel = true
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(emailStr)) {
            username.error = getString(R.string.error_field_required)
            focusView = username
            cancel = true
        }
        // The username is checked after the password, so focus goes to the username when both
        // fail; an empty username first gets error_field_required, which this check then replaces
        // with error_invalid_email.
        if (!isEmailValid(emailStr)) {
            username.error = getString(R.string.error_invalid_email)
            focusView = username
            cancel = true
        }

        if (cancel) {
            focusView?.requestFocus()
        } else {
            showProgress(true)
            checkUser()
        }
    }

    private fun isEmailValid(email: String): Boolean {
        return email.contains("@") && email.contains(".")
    }

    private fun isPasswordValid(password: String): Boolean {
        // Requires at least six characters: "abcde" fails and "abcdef" passes.
        return password.length > 5
    }

    /**
     * With no arguments, this sends a normal login with empty Facebook fields, which is how
     * attemptLogin calls it.
     */
    fun checkUser(type: String = "normal",
                  facebook_id: String = "",
                  facebook_user: String = "",
                  facebook_fullname: String = "",
                  facebook_avatar: String = "") {
        callGetSync(type, facebook_id, facebook_user, facebook_fullname, facebook_avatar)
    }

    private fun callGetSync(type: String,
                facebook_id:String = "",
                facebook_user:String = "",
                facebook_fullname:String = "",
                facebook_avatar:String = "") {
        // The blocking network call runs off the main thread; uiThread posts the result back so
        // that views and dialogs are touched only on the UI thread.
        doAsync {
            var result = runLongTask(type, facebook_id, facebook_user, facebook_fullname, facebook_avatar)

            uiThread {
                // An empty response counts as no connection, so the dialog is hidden and the
                // no_internet message is shown instead.
                if (result.length > 0) {
                    authen_login(type, result)
                } else {
                    showProgress(false)
                    showSnackBar(resources.getString(R.string.no_internet))
                }
            }
        }
    }

    fun runLongTask(type: String,
                            facebook_id:String = "",
                            facebook_user:String = "",
                            facebook_fullname:String = "",
                            facebook_avatar:String = ""): String {
        // Builds the request body, then blocks until HttpService.execute returns the response
        // text.
        json = initSync(type, facebook_id, facebook_user, facebook_fullname, facebook_avatar)
        var httpService = HttpService(fn_name, json)
        return httpService.execute()
    }

    private fun initSync(type: String,
                        facebook_id:String = "",
                        facebook_user:String = "",
                        facebook_fullname:String = "",
                        facebook_avatar:String = ""): String {
        gsobj.login_type = type

        // For "normal", the credentials are read directly from the input fields rather than passed
        // in; for "fb", the passed Facebook values are used.
        if (type == "normal") {
            gsobj.username = username.text.toString()
            gsobj.password = password.text.toString()
        } else if (type == "fb") {
            gsobj.username = facebook_user
            gsobj.facebook_id = facebook_id
            gsobj.fullname = facebook_fullname
            gsobj.avatar = facebook_avatar
        }

        return gson.toJson(gsobj)
    }

    private fun showSnackBar(s: String) {
        val toast = Toast.makeText(this, s, Toast.LENGTH_SHORT)
        toast.show()
    }

    /**
     * JSONObject and get throw JSONException when the text is not JSON or lacks "status" or "msg";
     * a status other than "success" or "failed" only hides the dialog.
     */
    fun authen_login(type: String, message: String) {
        showProgress(false)
        val jo = JSONObject(message)
        val status = jo.get("status").toString()
        val msg = jo.get("msg").toString()

        if (status == "success") {
            // The session is saved before navigation, so checkIsLogedIn finds it the next time
            // this screen starts.
            update_user(type, message)
            gotoMain()
        } else if (status == "failed") {
            showSnackBar(msg)
        }
    }

    private fun update_user(type: String, message: String) {

        // Every key read below must be present in the response, because get throws JSONException
        // for a missing key.
        val jo = JSONObject(message)
        val id = jo.get("uid").toString()
        val prefix = jo.get("prefix").toString()
        val fname = jo.get("fname").toString()
        val lname = jo.get("lname").toString()
        val fullname = jo.get("fullname").toString()
        val avatar = jo.get("avatar").toString()
        val email = jo.get("email").toString()
        val phone = jo.get("phone").toString()
        val address = jo.get("address").toString()
        val tambon = jo.get("tambon").toString()
        val amphur = jo.get("amphur").toString()
        val province = jo.get("province").toString()
        val postcode = jo.get("postcode").toString()

        // The arguments follow User.login's parameter order, so the id comes before fullname, and
        // the name parts and address fields come after phone.
        user.login(type,
                id,
                fullname,
                avatar,
                email,
                phone,
                fname,
                lname,
                prefix,
                address,
                tambon,
                amphur,
                province,
                postcode)
    }
}
