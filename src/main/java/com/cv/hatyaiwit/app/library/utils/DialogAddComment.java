/*
 * Shows a full-screen form dialog for posting a rated comment on the item tid. The constructor
 * sets the layout and wires the rating bar and buttons, so the caller only has to show it. Send
 * runs checkInput, which requires subject, description, name and email, packs them with the
 * rounded rating and uploadKey into a CommentObject, serializes it into the json field and starts
 * callSyncGet. That task posts json through HttpService under the function name "commentAdd".
 * showResultMessage then closes the dialog and toasts the server's "msg", clearing the form only
 * when "status" is "success".
 */
package com.cv.hatyaiwit.app.library.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.library.Object.CommentObject;
import com.cv.hatyaiwit.app.library.service.HttpService;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogAddComment extends Dialog {
    protected static String LOG = "PhuketGames";
    protected static String fn_name = "commentAdd";

    private AppCompatActivity fma;
    private Button send,cancel;

    private ProgressDialog progress;

    private RatingBar ratingBar;
    private TextView txt_rating,
            cmm_subj,
            cmm_desc,
            cmm_name,
            cmm_email;

    private String  uploadKey,
            tid,
            json;

    private CommentObject co;
    private Gson gson;

    /**
     * Unlike DialogShowActionMore, this constructor does not call show(); the caller must.
     */
    public DialogAddComment(@NonNull AppCompatActivity fma,String uploadKey,String tid) {
        super(fma);

        this.fma = fma;
        this.uploadKey = uploadKey;
        this.tid = tid;

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;

        window.setAttributes(wlp);
        // Must come before addListenerOnRatingBar and init_button, which look up views in this
        // layout.
        setContentView(R.layout.add_comment);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.setCancelable(true);

        addListenerOnRatingBar();

        init_button();

        // Created against the activity so it can appear over this dialog while the request runs.
        progress = new ProgressDialog(this.fma);
    }

    private void init_button(){
        send = (Button) findViewById(R.id.send);
        cancel = (Button) findViewById(R.id.cancel);

        setOnclickCancel();
        setOnclickSend();
    }

    private void setOnclickSend(){

        // The text fields are looked up here, during construction, so checkInput and clearData can
        // use them later.
        cmm_subj = (TextView) findViewById(R.id.cmm_subj);
        cmm_desc = (TextView) findViewById(R.id.cmm_desc);
        cmm_name = (TextView) findViewById(R.id.cmm_name);
        cmm_email = (TextView) findViewById(R.id.cmm_email);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInput();
            }
        });
    }

    private void checkInput(){
        // Rounds the bar's value to whole stars, e.g. 3.5 becomes 4.
        int rating = Math.round(ratingBar.getRating());
        String  subj = cmm_subj.getText().toString(),
                desc = cmm_desc.getText().toString(),
                name = cmm_name.getText().toString(),
                email = cmm_email.getText().toString();

        // Reset errors.
        cmm_subj.setError(null);
        cmm_desc.setError(null);
        cmm_name.setError(null);
        cmm_email.setError(null);

        // Every check runs even after one fails, so all empty fields show an error at once.
        // focusView ends on the last failing field in the order subject, description, name, email,
        // e.g. an empty description and email focus the email field.
        View focusView = null;

        Boolean cancel = false;

        if (TextUtils.isEmpty(subj)) {
            cmm_subj.setError(fma.getResources().getString(R.string.error_field_required));
            focusView = cmm_subj;
            cancel = true;
        }

        if (TextUtils.isEmpty(desc)) {
            cmm_desc.setError(fma.getResources().getString(R.string.error_field_required));
            focusView = cmm_desc;
            cancel = true;
        }

        if (TextUtils.isEmpty(name)) {
            cmm_name.setError(fma.getResources().getString(R.string.error_field_required));
            focusView = cmm_name;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            cmm_email.setError(fma.getResources().getString(R.string.error_field_required));
            focusView = cmm_email;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt sending and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {

            co = new CommentObject();
            co.setTid(tid);
            co.setSubject(subj);
            co.setDescription(desc);
            co.setName(name);
            co.setEmail(email);
            co.setUploadKey(uploadKey);
            co.setRating(rating);

            gson = new Gson();
            // Kept in a field because doInBackground reads it from the background thread.
            json = gson.toJson(co);

            callSyncGet();
        }

    }

    // click cancel
    private void setOnclickCancel(){
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDialog();
            }
        });
    }

    private void cancelDialog(){
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private void addListenerOnRatingBar() {
        Log.e("DialogAddComment","ratingBar");

        ratingBar = (RatingBar)findViewById(R.id.ratingBar);
        txt_rating = (TextView) findViewById(R.id.txt_rating);

        //if rating value is changed,
        //display the current rating value in the result (textview) automatically
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating,boolean fromUser) {
                // Mirrors every rating change into txt_rating, e.g. "4.0", including the reset to
                // 0 in clearData.
                txt_rating.setText(String.valueOf(rating));
            }
        });

        // set a whole-star rating from the touch position
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float touchPositionX = event.getX();
                    float width = ratingBar.getWidth();
                    // Maps the touch x to whole stars over five equal bands. On a 200-pixel bar, x
                    // = 130 gives 130/200*5 = 3.25, truncated to 3 plus 1, so 4 stars. A touch at
                    // the far left still gives 1, so touch never sets zero.
                    float starsf = (touchPositionX / width) * 5.0f;
                    int stars = (int)starsf + 1;
                    ratingBar.setRating(stars);

                    v.setPressed(false);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);

                }

                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                }


                // Returning true consumes every touch, so the bar's own drag handling does not run
                // and the pressed state is set by hand above.
                return true;
            }
        });
    }

    /*
        JSON FUNCTION
     */
    @SuppressLint("StaticFieldLeak")
    private void callSyncGet(){

        new AsyncTask<Void, Void, String>() {
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute and onPostExecute run on the UI thread, so the progress dialog is
                // shown and dismissed there while doInBackground does the network call off it.
                progress.show();

            }

            protected String doInBackground(Void... arg0) {
                HttpService httpservice = new HttpService(fn_name,json);

                return httpservice.execute();
            }

            @Override
            protected void onPostExecute(String message) {
                super.onPostExecute(message);

                progress.dismiss();

                // A response that is not valid JSON only prints a stack trace, and an empty one is
                // only logged; in both cases the dialog stays open.
                if(!message.isEmpty()){
                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(message);

                        showResultMessage(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    Log.d(LOG,message);
                }
            }

        }.execute();
    }

    private void showResultMessage(JSONObject s)throws JSONException{

        // The dialog closes before the keys are read. If "status" or "msg" is missing, the
        // JSONException reaches the caller's catch with the dialog already gone and no toast
        // shown.
        this.dismiss();

        if(s.get("status").toString().equals("success")){
            clearData();
        }

        String msg = s.get("msg").toString();

        // Uses the activity as context because the dialog has already been dismissed.
        Toast.makeText(fma,msg,Toast.LENGTH_LONG).show();
    }

    private void clearData(){
        // Leaves the form blank if the same dialog instance is shown again.
        cmm_subj.setText("");
        cmm_desc.setText("");
        cmm_name.setText("");
        cmm_email.setText("");

        ratingBar.setRating(0);

    }
}
