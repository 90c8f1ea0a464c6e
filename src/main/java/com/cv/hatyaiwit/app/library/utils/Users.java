/*
 * Wraps the static Prefs store to save and read the signed-in user's login state and profile
 * fields under fixed "user_" keys. The constructor builds Prefs on the app's default shared
 * preferences, so it must run before any getter or setter here. Every Users instance reads and
 * writes that same store, as do the bookmark sets in DialogShowActionMore.
 */
package com.cv.hatyaiwit.app.library.utils;

import android.app.Activity;

import com.pixplicity.easyprefs.library.Prefs;

public class Users {
    private Activity parent_view;

    public Users(Activity view){
        parent_view = view;
        // With setUseDefaultSharedPreference(true) the default preferences file is used, so the
        // package-name prefs name has no effect. Building again from a new instance points Prefs
        // at the same file.
        new Prefs.Builder()
                .setContext(parent_view)
                .setMode(parent_view.MODE_PRIVATE)
                .setPrefsName(parent_view.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
    }

    public void setLogInState(Boolean boo){
        Prefs.putBoolean("user_loged_in", boo);
    }

    public void setLogInType(String type){
        Prefs.putString("user_loged_in_type", type);
    }

    public void setUserId(String id){
        Prefs.putString("user_id", id);
    }

    public void setUserFBId(String id){
        Prefs.putString("user_fb_id", id);
    }

    public void setUserFullname(String fullname){
        Prefs.putString("user_fullname", fullname);
    }

    public void setUserAvatar(String avatar){
        Prefs.putString("user_avatar", avatar);
    }

    public void setPassword(String password){
        Prefs.putString("user_password", password);
    }

    public void setCNumber(String cnumber){
        Prefs.putString("user_cnumber", cnumber);
    }

    public void setUserFname(String fname){
        Prefs.putString("user_fname", fname);
    }

    public void setUserLname(String lname){
        Prefs.putString("user_lname", lname);
    }

    public void setUserEmail(String email){
        Prefs.putString("user_email", email);
    }

    public void setUserAddress(String address){
        Prefs.putString("user_address", address);
    }

    public void setUserLoginName(String loginName){
        Prefs.putString("user_login_name", loginName);
    }

    public void setUserTitleName(String titleName){
        Prefs.putString("user_title_name", titleName);
    }

    public void setUserTel(String tel){Prefs.putString("user_tel", tel); }

    /**
     * Each getter's default marks an unset value: "no_Type" for the login type, false for the
     * login state, "-1" for the user id, "0" for the CNumber and FB id, and an empty string for
     * the other fields.
     */
    public String getLogInType(){return Prefs.getString("user_loged_in_type", "no_Type");}

    public Boolean getLogInState(){return Prefs.getBoolean("user_loged_in", false);}

    public String getCNumber(){return Prefs.getString("user_cnumber", "0");}

    public String getUserId(){return Prefs.getString("user_id", "-1");}

    public String getUserFBId(){return Prefs.getString("user_fb_id", "0");}

    public String getPassword(){return Prefs.getString("user_password", "");}

    public String getUserFullname(){return Prefs.getString("user_fullname", "");}

    public String getUserFname(){return Prefs.getString("user_fname", "");}

    public String getUserLname(){return Prefs.getString("user_lname", "");}

    public String getUserAvatar(){return Prefs.getString("user_avatar", "");}

    public String getUserEmail(){return Prefs.getString("user_email", "");}

    public String getUserAddress(){return Prefs.getString("user_address", "");}

    public String getUserLoginName(){return Prefs.getString("user_login_name", "");}

    public String getUserTitleName(){return Prefs.getString("user_title_name", "");}

    public String getUserTel(){return Prefs.getString("user_tel", "");}

    /**
     * Clears the whole store, not only the "user_" keys, so the bookmark sets saved by
     * DialogShowActionMore are removed too.
     */
    public void clearUserData(){
        Prefs.clear();
    }
}
