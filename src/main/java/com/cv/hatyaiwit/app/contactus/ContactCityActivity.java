/*
 * Runs a contact form screen inside a navigation drawer. init binds the name, email and detail
 * inputs and the next button, which triggers checkInputed. When the inputs pass, sendDataToNext
 * packs them into a ContactusObject and serialises it with Gson into the json field. callSyncGet
 * then posts that JSON through HttpService on a background AsyncTask while a progress dialog
 * shows. A success reply opens a confirmation dialog that leads back to MainActivity. Drawer and
 * bottom-bar taps are handed to CustomNavigation and CustomNavigationBottom.
 */
package com.cv.hatyaiwit.app.contactus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cv.hatyaiwit.app.MainActivity;
import com.cv.hatyaiwit.app.R;
import com.cv.hatyaiwit.app.library.Object.ContactusObject;
import com.cv.hatyaiwit.app.library.module.CustomNavigation;
import com.cv.hatyaiwit.app.library.module.CustomNavigationBottom;
import com.cv.hatyaiwit.app.library.service.HttpService;
import com.cv.hatyaiwit.app.library.utils.Users;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactCityActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * LOG is the tag for the reply log in onPostExecute, and fn_name is the function name
     * HttpService receives for every submission from this screen.
     */
    protected static String LOG = "ContactCityActivity";
    protected static String fn_name = "contact_city";

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Button next_btn;
    private CircleImageView avatar;
    private LinearLayout not_login;
    private LinearLayout loged_in;
    private TextView textNotUser;
    private TextView user_result;
    private TextView pass_wrong;
    private TextView forgot_pass;
    private EditText password;
    private EditText confirm_pass;
    private String confirm_pass_text;
    private String password_text;
    private Button login_btn;

    private String subject;
    private String uid_tmp;
    private String type_tmp;
    private String fullname_tmp;
    private String fname_tmp;
    private String lname_tmp;
    private String email_tmp;
    private String phone_tmp;
    private String cnumber_tmp;
    private String address_tmp;
    private TextView fullname;
    private TextView logout;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it exists only while a submission
     * is running.
     */
    private ProgressDialog pd;

    /**
     * Bound in init and read by checkInputed. Only these three inputs feed the submitted JSON.
     */
    private EditText mName,mEmail,mDescription;

    private String name;
    private String email;
    private String description;

    /**
     * sendDataToNext writes json on the UI thread before the task starts, and doInBackground reads
     * it, so json must be set first.
     */
    private ContactusObject gsobj;
    private Gson gson;
    private String json;
    private Users user;
    private TextView btnDevSite;

    private EditText mSubject;
    private EditText mTel;
    private EditText mFax;

    private String tel;
    private String fax;

    private LinearLayout btm_nav_home;

    /**
     * The layout must be set before any findViewById call, and the toolbar must become the support
     * action bar before the toggle is built. syncState makes the toggle's icon match the drawer's
     * current open or closed state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contactus_city);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Kept in a field so onNavigationItemSelected can close the drawer after handling a tap.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Runs after setContentView because it looks up the form's views.
        init();

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    private void recheckLogin(){
        user = new Users(ContactCityActivity.this);
        if(!user.getLogInState()) finish();
    }

    /**
     * Binds the form inputs and wires the next button to validation. It also wires the developer
     * link, which opens a fixed web address through whatever app handles ACTION_VIEW.
     */
    private void init(){
        mName = (EditText) findViewById(R.id.fullname);
        mEmail = (EditText) findViewById(R.id.email);
        mDescription = (EditText) findViewById(R.id.detail);

        next_btn = (Button) findViewById(R.id.next_btn);
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInputed();
            }
        });

        btnDevSite = (TextView) findViewById(R.id.btnDevSite);
        // Parses the company-name string resource as HTML, so any markup in it is shown as styled
        // text.
        btnDevSite.setText(Html.fromHtml(String.format(getString(R.string.companyName))));
        btnDevSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/"));
                startActivity(browserIntent);
            }
        });

    }

    private void userExist(){

        if(!password.getText().toString().isEmpty()){
            pass_wrong.setVisibility(View.VISIBLE);
        }

        user_result.setVisibility(View.VISIBLE);
        forgot_pass.setVisibility(View.VISIBLE);

        password.setVisibility(View.VISIBLE);
        confirm_pass.setVisibility(View.GONE);
        textNotUser.setVisibility(View.GONE);

    }

    private void userNotExist(){

        pass_wrong.setVisibility(View.GONE);
        user_result.setVisibility(View.GONE);
        forgot_pass.setVisibility(View.GONE);

        password.setVisibility(View.VISIBLE);
        confirm_pass.setVisibility(View.VISIBLE);
        textNotUser.setVisibility(View.VISIBLE);
    }

    /*
    * check inputed
    * */
    private void checkInputed(){

        // Clears the errors from the last attempt first, so a field the user has fixed does not
        // keep its old message.
        mName.setError(null);
        mEmail.setError(null);
        mDescription.setError(null);

        // These fields are read later by sendDataToNext. Email is collected but never required, so
        // it may be empty.
        name = mName.getText().toString();
        email = mEmail.getText().toString();
        description = mDescription.getText().toString();

        // focusView ends as the last failing field. For example, if both name and description are
        // empty, focus goes to the description.
        View focusView = null;
        boolean cancel = false;


        // Name and description are required.
        if (TextUtils.isEmpty(name)) {
            mName.setError(getString(R.string.error_field_required));
            focusView = mName;
            cancel = true;
        }

        if (TextUtils.isEmpty(description)) {
            mDescription.setError(getString(R.string.error_field_required));
            focusView = mDescription;
            cancel = true;
        }

        if (cancel) {
            // Focus the last field with an error.
            focusView.requestFocus();
        } else {
            sendDataToNext();
        }

    }

    /**
     * Copies the three checked inputs into a fresh ContactusObject, turns it into JSON, and starts
     * the upload. json must be assigned before callSyncGet, because the background task reads the
     * field and takes no parameter.
     */
    private void sendDataToNext(){
        gsobj = new ContactusObject();
        gson = new Gson();
        gsobj.setContactname(name);
        gsobj.setContactemail(email);
        gsobj.setContactdetail(description);

        json = gson.toJson(gsobj);
        callSyncGet();
    }

    /**
     * The anonymous AsyncTask keeps a reference to this activity, and the annotation silences
     * lint's warning about that. The dialog is indeterminate and cannot be cancelled by the user,
     * so it stays up until onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private void callSyncGet(){
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pd = ProgressDialog.show(ContactCityActivity.this, "", "กำลังส่งข้อมูล, กรุณารอสักครู่...", true);
            }

            @Override
            protected String doInBackground(Void... voids) {

                Log.e("contact_city_fn_name",""+fn_name);
                Log.e("contact_city_json",""+json);
                // Runs off the UI thread. The string it returns is the server's reply and is
                // handed to onPostExecute unchanged.
                HttpService httpservice = new HttpService(fn_name,json);
                return httpservice.execute();

            }

            @Override
            protected void onPostExecute(String message) {
                super.onPostExecute(message);

                Log.e(LOG, message);
                // The progress dialog is closed before either result dialog is shown, so the two
                // never overlap.
                pd.dismiss();
                // Only the status "success" shows the confirmation. Any other status shows the
                // server's "msg", and an empty reply (a failed request) or one that is not JSON the
                // no-internet text; the form is kept.
                JSONObject jo = new JSONObject();
                try { jo = new JSONObject(message); } catch (JSONException e) { }
                if (!jo.optString("status").equals("success")) {
                    new AlertDialog.Builder(ContactCityActivity.this).setMessage(jo.optString("msg", getString(R.string.no_internet))).setPositiveButton("ตกลง", null).show();
                } else {
                    gotoMain();
                }
            }
        }.execute();
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK starts MainActivity and
     * finishes this activity, so Back does not return to the form that was just sent.
     */
    private void gotoMain(){
        AlertDialog.Builder builder=new AlertDialog.Builder(ContactCityActivity.this);
        builder.setTitle("");
        builder.setCancelable(false);
        builder.setMessage("ส่งข้อมูลเรียบร้อยแล้ว");

        builder.setPositiveButton("ตกลง",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(ContactCityActivity.this, MainActivity.class);

                        startActivity(intent);
                        finish();
                    }
                });

        AlertDialog ad=builder.create();
        ad.show();
    }

    /**
     * An open drawer is closed first. Only when the drawer is already closed does Back leave the
     * screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Passes the tapped view's id to a new CustomNavigationBottom, which is built only for its
     * side effects and not kept.
     */
    public void customClickBottom(View v) {
        new CustomNavigationBottom(ContactCityActivity.this,v.getId());
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The selected item's id goes to CustomNavigation. Returning true marks the item as
        // handled and selected.
        new CustomNavigation(ContactCityActivity.this,item.getItemId());
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
}
