/*
 * Logs a user in, either from the username and password fields or through a Facebook login, and
 * then opens MainActivity. A password login starts in attemptLogin, which checks the fields, shows
 * the progress dialog and calls checkUser. A Facebook login starts in the callback registered by
 * init_fb_login, which reads the Graph profile and calls checkUser with type "fb". Both paths then
 * share the same steps. callGetSync runs runLongTask on a background thread, and runLongTask
 * builds JSON through initSync into the shared gsobj and json fields and then waits for
 * HttpService. The reply goes back on the UI thread to authen_login, and on success update_user
 * saves the profile before gotoMain. setup_progress must run before showProgress, and
 * init_fb_login must run before fb_login, so that the login result can reach the callback.
 */
package com.cv.hatyaiwit.app.main

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.cv.hatyaiwit.app.MainActivity
import com.cv.hatyaiwit.app.R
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

import java.util.Arrays

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class FirebaseCenter : AppCompatActivity() {

    private val LOG = "LoginActivity"
    /**
     * Operation name handed to HttpService with every request, for both login types.
     */
    private val fn_name = "complainLogin"
    /**
     * One request object is reused across attempts, and initSync only writes the fields for the
     * current login type.
     */
    private var gsobj = GsonObject()
    private var gson = Gson()
    private var json = ""
    private lateinit var user:User
    private lateinit var progress: ProgressDialog


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firebase_center)

        // The !! throws if the activity is started without extras, and the "menu" string becomes
        // the screen heading.
        val extras = intent.extras!!
        val menu_name = extras.getString("menu")
        findViewById<TextView>(R.id.menu_firebase).text = menu_name

        // Created here before any login path calls user.login, user.logout or user.getLogInState.
        user = User(this)
        setup_progress()

    }

    private fun gotoForgotPassword(){
        val intent = Intent(this, ForgotPasswordActivity::class.java)
        startActivity(intent)
    }


    override fun onResume() {
        super.onResume()
    }

    private var profileTracker: ProfileTracker? = null
    private var accessTokenTracker: AccessTokenTracker? = null
    private var callbackManager: CallbackManager? = null
    private var fb_profile: Profile? = null
    private var accessToken: AccessToken? = null

    private fun init_fb_login() {
        profileTracker = object : ProfileTracker() {
            override fun onCurrentProfileChanged(
                    oldProfile: Profile?,
                    currentProfile: Profile?
            ) {

                // Any profile change first clears the stored "fb" login, then keeps the new
                // profile only when one is present.
                user.logout("fb")

                if (currentProfile != null) {
                    this@FirebaseCenter.fb_profile = currentProfile
                }
            }
        }

        accessTokenTracker = object : AccessTokenTracker() {
            override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {

            }
        }

        // Keeps a token that already exists from an earlier Facebook session.
        if (AccessToken.getCurrentAccessToken() != null) {
            accessToken = AccessToken.getCurrentAccessToken()
        }

        FacebookSdk.sdkInitialize(applicationContext)
        callbackManager = CallbackManager.Factory.create()

        // On success, the profile is fetched with a Graph "me" request before the backend is
        // contacted, so the backend only sees Facebook data.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {

                val request = GraphRequest.newMeRequest(
                        loginResult.accessToken
                ) { jsonObject, response ->
                    if (response.toString().isNotEmpty()) {
                        // JSONObject.getString throws when a key is absent, for example if no
                        // email is granted, and then checkUser is never reached.
                        val id = jsonObject.getString("id")
                        val name = jsonObject.getString("name")
                        val email = jsonObject.getString("email")
                        // The URL sits under picture.data, which is filled because the request
                        // below asks for picture.type(large).
                        val avatar = jsonObject.getJSONObject("picture").getJSONObject("data").getString("url")

                        // Argument order maps the email to facebook_user and the name to
                        // facebook_fullname.
                        checkUser("fb", id, email, name, avatar)
                    }
                }

                val parameters = Bundle()
                parameters.putString("fields", "id,name,email,picture.type(large)")
                request.setParameters(parameters)
                request.executeAsync()
            }

            override fun onCancel() {
                Toast.makeText(this@FirebaseCenter, "Login Cancel", Toast.LENGTH_LONG).show()
            }

            override fun onError(exception: FacebookException) {
                Toast.makeText(this@FirebaseCenter, exception.message, Toast.LENGTH_LONG).show()
            }
        })

    }

    private fun fb_login() {

        // The result comes back through onActivityResult, which hands it to callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"))

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this hand-off, the FacebookCallback registered in init_fb_login would never
        // fire; the null check covers the case where init_fb_login has not run yet.
        if (callbackManager != null) callbackManager!!.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Skips the login form by going straight to MainActivity when User reports a stored login.
     */
    private fun checkIsLogedIn(){
        if(user.getLogInState()){
            gotoMain()
        }
    }

    private fun setup_progress(){
        progress = ProgressDialog(this)

        // The user cannot cancel the dialog, so only showProgress(false) closes it while a request
        // is running.
        progress.setCancelable(false)
        progress.setTitle("กำลังเข้าสู่ระบบ")
        progress.setMessage("กรุณารอสักครู่... ")
        progress.setIndeterminate(true);

    }

    private fun showProgress(boo:Boolean){
        if(boo){
            progress.show()
        }else{
            progress.dismiss()
        }
    }

    private fun gotoMain(){
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)

        finish()

    }

    /**
     * The password is checked before the username, so focusView ends on the username when both
     * fail. An empty username fails both username checks, and the second error,
     * error_invalid_email, replaces error_field_required.
     */
    private fun attemptLogin() {

        // Reset errors.
        findViewById<EditText>(R.id.username).setError(null)
        findViewById<EditText>(R.id.password).setError(null)

        // Store values at the time of the login attempt.
        val emailStr = findViewById<EditText>(R.id.username).text.toString()
        val passwordStr = findViewById<EditText>(R.id.password).text.toString()

        var cancel = false
        var focusView: View? = null

        // Check for a valid password.
        if (!isPasswordValid(passwordStr)) {
            findViewById<EditText>(R.id.password).setError(getString(R.string.error_invalid_password))
            focusView = findViewById<EditText>(R.id.password)
            cancel = true
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(emailStr)) {
            findViewById<EditText>(R.id.username).setError(getString(R.string.error_field_required))
            focusView = findViewById<EditText>(R.id.username)
            cancel = true
        }

        if (!isEmailValid(emailStr)) {
            findViewById<EditText>(R.id.username).setError(getString(R.string.error_invalid_email))
            focusView = findViewById<EditText>(R.id.username)
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the last
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true)
            checkUser()
        }
    }

    private fun isEmailValid(email: String): Boolean {
        return email.contains("@") && email.contains(".")
    }

    private fun isPasswordValid(password: String): Boolean {
        // Needs at least six characters, so "abcde" fails and "abcdef" passes.
        return password.length > 5
    }

    /**
     * The defaults make a call with no arguments a "normal" login with empty Facebook fields.
     */
    internal fun checkUser(type:String="normal",facebook_id:String="",facebook_user:String="",facebook_fullname:String="",facebook_avatar:String=""){
        // doAsync run in background async
        callGetSync(type,facebook_id,facebook_user,facebook_fullname,facebook_avatar )
    }

    private fun callGetSync(type:String,facebook_id:String="",facebook_user:String="",facebook_fullname:String="",facebook_avatar:String="") {
        doAsync {

            // Runs off the main thread and blocks there until HttpService.execute returns the
            // reply text.
            var result = runLongTask(type,facebook_id,facebook_user,facebook_fullname,facebook_avatar)

            // authen_login touches views and the dialog, so it runs on the UI thread. An empty
            // result closes the dialog and shows the no-internet message instead.
            uiThread {
                // received result end  to user interface
                // if success close this window
                if(result.length > 0) {
                    authen_login(type,result)
                }else{
                    showProgress(false)
                    showSnackBar(resources.getString(R.string.no_internet))
                }

            }
        }
    }

    // add parameter to send with String for httpservice
    internal fun runLongTask(type:String,facebook_id:String="",facebook_user:String="",facebook_fullname:String="",facebook_avatar:String=""):String {
        // make json string
        json = initSync(type,facebook_id,facebook_user,facebook_fullname,facebook_avatar )
        // send json string to httpservice
        val httpService  = HttpService(fn_name,json)
        // wait for httpservice return
        return httpService.execute()
    }

    /**
     * Any type other than "normal" or "fb" sets only login_type, and the rest of gsobj keeps the
     * values from the previous call.
     */
    private fun initSync(type:String,facebook_id:String="",facebook_user:String="",facebook_fullname:String="",facebook_avatar:String=""):String {

        gsobj.login_type = type

        if(type.equals("normal")) {
            gsobj.username = findViewById<EditText>(R.id.username).text.toString()
            gsobj.password = findViewById<EditText>(R.id.password).text.toString()

        }else if(type.equals("fb")){
            gsobj.username = facebook_user
            gsobj.facebook_id = facebook_id
            gsobj.fullname = facebook_fullname
            gsobj.avatar = facebook_avatar
        }

        return gson.toJson(gsobj)
    }

    private fun showSnackBar(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }

    internal fun authen_login(type:String,message: String) {
        showProgress(false)
        val jo  = JSONObject(message)
        // JSONObject.get throws if "status" or "msg" is missing. A status other than "success" or
        // "failed" just closes the dialog with no message.
        val status = jo.get("status").toString()
        val msg = jo.get("msg").toString()
        if(status.equals("success")) {
            // The profile is saved before MainActivity starts, and gotoMain's finish() removes
            // this screen from the back stack.
            update_user(type,message)
            gotoMain()


        }else if(status.equals("failed")){
            showSnackBar(msg)
        }
    }

    private fun update_user(type:String,message: String) {

        val jo  = JSONObject(message)
        // The backend reply must contain every one of these keys, or get throws. A JSON null value
        // becomes the text "null".
        val id = jo.get("uid").toString()
        val fullname = jo.get("fullname").toString()
        val avatar = jo.get("avatar").toString()
        val email = jo.get("email").toString()
        val phone = jo.get("phone").toString()


        // Records the login together with its type, "normal" or "fb", taken from the request that
        // produced it.
        user.login(type,id,fullname,avatar,email,phone)

    }

}
