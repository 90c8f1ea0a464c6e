/*
 * Lets the user request a password reset by email. The send button or the keyboard's send action
 * runs validation: a bad address marks the email field with an error and focuses it; a good one
 * shows a progress dialog and starts a background request. The request body is the email,
 * serialized to JSON through GsonObject and handed to HttpService with the function name in
 * fn_name. The string reply comes back on the UI thread, where checkSuccess dismisses the progress
 * dialog and shows the reply's msg in a dialog. It also clears the field when the status is
 * "success".
 */
package com.cv.hatyaiwit.app.main

import android.app.AlertDialog
import android.app.ProgressDialog
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import com.cv.hatyaiwit.app.R
import com.cv.hatyaiwit.app.library.Object.GsonObject
import com.cv.hatyaiwit.app.library.service.HttpService
import com.cv.hatyaiwit.app.library.utils.User
import com.google.gson.Gson
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class ForgotPasswordActivity : AppCompatActivity() {
	private val fn_name = "forgot_password";
	private lateinit var progress : ProgressDialog;
	private lateinit var user: User;
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_forgot_password)
		
		user = User(this);
		// progress is lateinit and used by showProgress, so it must be built here before any click
		// can reach checkData.
		setup_progress();
		
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		
		findViewById<Button>(R.id.send).setOnClickListener {
			checkData();
		}
		
		// Only the IME send action triggers validation and returns true to consume the event;
		// other actions return false so the default handling still runs.
		findViewById<EditText>(R.id.email).setOnEditorActionListener({ _, id, _ ->
			if (id == EditorInfo.IME_ACTION_SEND) {
				checkData()
				true
			} else {
				false
			}
		})
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.getItemId()){
			android.R.id.home -> {
				// Up button in action bar closes this screen
				finish();
				return true
			}
			
			else -> return super.onOptionsItemSelected(item)
		}
	}
	
	private fun setup_progress(){
		progress = ProgressDialog(this)
		progress.setTitle("กำลังส่งข้อมูล")
		progress.setMessage("กรุณารอสักครู่... ")
		progress.setIndeterminate(true);
	}
	
	private fun showProgress(boo:Boolean){
		if(boo) {
			progress.show();
		} else {
			progress.dismiss()
		}
	}
	
	private fun checkData(){
		// Reset errors.
		findViewById<EditText>(R.id.email).error = null;
		var cancel = false
		var focusView: View? = null
		// Check for a valid email address.
		val emailStr = findViewById<EditText>(R.id.email).text.toString();
		// Emptiness is checked first, so an empty field shows the required-field error rather than
		// the invalid-email one.
		if (TextUtils.isEmpty(emailStr)) {
			findViewById<EditText>(R.id.email).error = getString(R.string.error_field_required)
			focusView = findViewById<EditText>(R.id.email)
			cancel = true
		}else if (!isEmailValid(emailStr)) {
			findViewById<EditText>(R.id.email).error = getString(R.string.error_invalid_email)
			focusView = findViewById<EditText>(R.id.email)
			cancel = true
		}
		
		if (cancel) {
			// There was an error; don't send and focus the
			// form field with the error.
			focusView?.requestFocus()
		} else {
			showProgress(true)
			sendData()
		}
	}
	
	private fun sendData (){
		callGetSync()
	}
	
	/**
	 * runLongTask runs off the main thread; uiThread switches back before checkSuccess touches
	 * views and dialogs.
	 */
	private fun callGetSync(){
		
		doAsync {
			val result = runLongTask()
			
			uiThread {
				// Update UI.
				if(result.length > 0) {
					checkSuccess(result)
				}
			}
		}
	}
	
	internal fun checkSuccess(message : String) {
		showProgress(false);
		
		// JSONObject and get throw JSONException if the reply is not JSON or lacks "status" or
		// "msg"; a status other than "success" or "failed" shows no dialog, though progress is
		// already dismissed.
		val jo = JSONObject(message);
		var status = jo.get("status").toString();
		var msg = jo.get("msg").toString();
		
		if(status == "success"){
			showMessage(msg);
			findViewById<EditText>(R.id.email).text.clear()
		}else if(status == "failed"){
			showMessage(msg);
		}
	}
	
	private fun showMessage(s :String){
		val dialog = AlertDialog.Builder(this)
		dialog.setCancelable(false)
		dialog.setMessage(s)
		dialog.setPositiveButton("ตกลง") {
			dialog, which ->
		}
		val alert = dialog.create()
		alert.show()
	}
	
	/**
	 * Called from inside the doAsync block, so this and initSync, which reads the email view, run
	 * on a background thread.
	 */
	internal fun runLongTask(): String {
		val json = initSync();
		val http = HttpService(fn_name,json);
		return http.execute()
	}
	
	private fun initSync () : String{
		val gsobj = GsonObject();
		val gson = Gson();
		
		gsobj.email = findViewById<EditText>(R.id.email).text.toString();
		
		return gson.toJson(gsobj);
	}
	
	/**
	 * A loose check that needs only both characters anywhere: "a@b." passes, while "a.b" fails for
	 * lacking "@".
	 */
	private fun isEmailValid(email: String): Boolean {
		return email.contains("@") && email.contains(".");
	}

}
