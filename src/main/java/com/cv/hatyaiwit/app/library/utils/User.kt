/*
 * Keeps the signed-in user's profile and session flags as key-value pairs through the static Prefs
 * helper. Constructing a User configures Prefs with the context. After that, each getter reads one
 * key and returns a fixed default when the key is unset, and each setter writes it. login stores
 * the sign-in fields and marks the session active, logout marks it inactive and blanks most
 * fields, and clearUserData wipes the whole store.
 */
package com.cv.hatyaiwit.app.library.utils

import android.content.Context

import com.facebook.login.LoginManager
import com.pixplicity.easyprefs.library.Prefs

/**
 * Prefs is static, so every User instance reads and writes the same store. The context is only
 * used to build that configuration.
 */
class User(private var mContext: Context) {
    /**
     * Runs on each construction with private mode, the package name as prefs name, and the default
     * shared preference flag set. The getters and setters depend on this having run.
     */
    init {
        Prefs.Builder()
                .setContext(mContext)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(mContext.packageName)
                .setUseDefaultSharedPreference(true)
                .build()
    }

    /**
     * Defaults to false, so a fresh install reports logged out until login runs.
     */
    fun getLogInState(): Boolean {
        return Prefs.getBoolean("user_loged_in",false)
    }
    fun setLogInState(c: Boolean) {
        Prefs.putBoolean("user_loged_in",c)
    }

    /**
     * Returns "no_Type" only while the key is unset. logout writes "" instead.
     */
    fun getLogInType(): String {
        return Prefs.getString("user_loged_in_type","no_Type")
    }
    fun setLogInType(c: String) {
        Prefs.putString("user_loged_in_type",c)
    }

    /**
     * Returns "0" while the key is unset, but "" after logout, which stores an empty string. Code
     * testing for no user must handle both values.
     */
    fun getUserId(): String {
        return Prefs.getString("user_id","0")
    }

    fun setUserId(c: String) {
        Prefs.putString("user_id",c)
    }

    fun getUserFBId(): String {
        return Prefs.getString("user_fb_id","0")
    }

    fun setUserFBId(c: String) {
        Prefs.putString("user_fb_id",c)
    }

    fun getUserFullname(): String {
        return Prefs.getString("user_fullname","")
    }

    fun setUserFullname(c: String) {
        Prefs.putString("user_fullname",c)
    }

    fun getUserFname(): String {
        return Prefs.getString("user_userfname","")
    }

    fun setUserFname(c: String) {
        Prefs.putString("user_userfname",c)
    }

    fun getUserLname(): String {
        return Prefs.getString("user_userlname","")
    }

    fun setUserLname(c: String) {
        Prefs.putString("user_userlname",c)
    }

    fun getUserPrefix(): String {
        return Prefs.getString("user_userprefix","")
    }

    fun setUserPrefix(c: String) {
        Prefs.putString("user_userprefix",c)
    }

    fun getUserDescription(): String {
        return Prefs.getString("user_description","")
    }

    fun setUserDescription(c: String) {
        Prefs.putString("user_description",c)
    }

    fun getUserPosition(): String {
        return Prefs.getString("user_position","")
    }

    fun setUserPosition(c: String) {
        Prefs.putString("user_position",c)
    }

    fun getUserAvatar(): String {
        return Prefs.getString("user_avatar","")
    }

    fun setUserAvatar(c: String) {
        Prefs.putString("user_avatar",c)
    }

    fun getUserBelongTo(): String {
        return Prefs.getString("user_belong","")
    }

    fun setUserBelongTo(c: String) {
        Prefs.putString("user_belong",c)
    }

    /**
     * Coin, skull, XP, max XP and level are kept as strings that default to "", so callers
     * converting them to numbers must handle the empty value.
     */
    fun getUserCoin(): String {
        return Prefs.getString("user_coin","")
    }

    fun setUserCoin(c: String) {
        Prefs.putString("user_coin",c)
    }

    fun getUserSkull(): String {
        return Prefs.getString("user_skull","")
    }

    fun setUserSkull(c: String) {
        Prefs.putString("user_skull",c)
    }

    fun getUserXP(): String {
        return Prefs.getString("user_xp","")
    }

    fun setUserXP(c: String) {
        return Prefs.putString("user_xp",c)
    }

    fun getUserMaxXP(): String {
        return Prefs.getString("user_max_xp","")
    }

    fun setUserMaxXP(c: String) {
        return Prefs.putString("user_max_xp",c)
    }

    fun getUserLevel(): String {
        return Prefs.getString("user_level","")
    }

    fun setUserLevel(c: String) {
        Prefs.putString("user_level",c)
    }

    fun getUserUploadfile(): String {
        return Prefs.getString("user_uploadfile","")
    }

    fun setUserUploadfile(c: String) {
        Prefs.putString("user_uploadfile",c)
    }

    fun getUserUploadnews(): String {
        return Prefs.getString("user_uploadnews","")
    }

    fun setUserUploadnews(c: String) {
        Prefs.putString("user_uploadnews",c)
    }

    fun getUserGiveCoin(): String {
        return Prefs.getString("user_give_coin","")
    }

    fun setUserGiveCoin(c: String) {
        Prefs.putString("user_give_coin",c)
    }

    /**
     * The key is spelled "user_gcm_oken". Renaming it would leave a token saved under the old key
     * unread.
     */
    fun getUserGcmToken(): String {
        return Prefs.getString("user_gcm_oken","")
    }

    fun setUserGcmToken(c: String) {
        Prefs.putString("user_gcm_oken",c)
    }

    /**
     * Defaults to "0/10", the same value logout writes back.
     */
    fun getUserTodayCoin(): String {
        return Prefs.getString("user_today_coin","0/10")
    }

    fun setUserTodayCoin(c: String) {
        Prefs.putString("user_today_coin",c)
    }

    fun getUserCoverBg(): String {
        return Prefs.getString("user_cover_bg","")
    }

    fun setUserCoverBg(c: String) {
        Prefs.putString("user_cover_bg",c)
    }

    fun getUserNotification(): Boolean {
        return Prefs.getBoolean("user_notification",false)
    }

    fun setUserNotification(c: Boolean) {
        Prefs.putBoolean("user_notification",c)
    }

    fun getUserEmail(): String {
        return Prefs.getString("user_email","")
    }
    fun setUserEmail(c: String) {
        Prefs.putString("user_email",c)
    }

    fun getUserCnumber(): String {
        return Prefs.getString("user_cnumber","")
    }
    fun setUserCnumber(c: String) {
        Prefs.putString("user_cnumber",c)
    }

    fun getUserPhone(): String {
        return Prefs.getString("user_phone","")
    }
    fun setUserPhone(c: String) {
        Prefs.putString("user_phone",c)
    }

    fun getUserAddress(): String {
        return Prefs.getString("user_address","")
    }
    fun setUserAddress(c: String) {
        Prefs.putString("user_address",c)
    }

    fun getUserTambon(): String {
        return Prefs.getString("user_tambon","")
    }
    fun setUserTambon(c: String) {
        Prefs.putString("user_tambon",c)
    }

    fun getUserAmphur(): String {
        return Prefs.getString("user_amphur","")
    }
    fun setUserAmphur(c: String) {
        Prefs.putString("user_amphur",c)
    }

    fun getUserProvince(): String {
        return Prefs.getString("user_province","")
    }
    fun setUserProvince(c: String) {
        Prefs.putString("user_province",c)
    }

    fun getUserPostcode(): String {
        return Prefs.getString("user_postcode","")
    }
    fun setUserPostcode(c: String) {
        Prefs.putString("user_postcode",c)
    }
    /**
     * Writes blanks rather than removing keys, so these getters return "" instead of their
     * defaults. user_fb_id, user_description, user_gcm_oken and user_cnumber are left as they
     * were. The Facebook SDK session is ended only when type is "fb".
     */
    fun logout(type:String = ""){
        setLogInState(false)
        setLogInType("")
        setUserId("")
        setUserFullname("")
        setUserFname("")
        setUserLname("")
        setUserPrefix("")
        setUserAddress("")
        setUserTambon("")
        setUserAmphur("")
        setUserProvince("")
        setUserPostcode("")
        setUserPosition("")
        setUserBelongTo("")
        setUserAvatar("")
        setUserCoin("")
        setUserSkull("")
        setUserXP("")
        setUserMaxXP("")
        setUserLevel("")
        setUserUploadfile("")
        setUserUploadnews("")
        setUserGiveCoin("")
        setUserTodayCoin("0/10")
        setUserCoverBg("")
        setUserNotification(false)
        setUserEmail("")
        setUserPhone("")
        if(type=="fb") {
            LoginManager.getInstance().logOut()
        }
    }
    /**
     * Every parameter defaults to "", so any field not passed overwrites its stored value with an
     * empty string. Position, belong-to, coin, skull, XP, level and the other stats are not
     * written and keep their earlier values.
     */
    fun login(type:String = "",
              id:String = "",
              fullname:String = "",
              avatar:String = "",
              email:String = "",
              phone:String = "",
              fname:String = "",
              lname:String = "",
              prefix:String = "",
              address:String = "",
              tambon:String = "",
              amphur:String = "",
              province:String = "",
              postcode:String = ""
    ){
        setLogInState(true)
        setLogInType(type)
        setUserId(id)
        setUserFullname(fullname)
        setUserEmail(email)
        setUserPhone(phone)
        setUserAvatar(avatar)
        setUserFname(fname)
        setUserLname(lname)
        setUserPrefix(prefix)
        setUserAddress(address)
        setUserTambon(tambon)
        setUserAmphur(amphur)
        setUserProvince(province)
        setUserPostcode(postcode)
    }
    /**
     * Removes every key in the store, including those logout leaves. Afterwards each getter
     * returns its default, for example "0" from getUserId and "0/10" from getUserTodayCoin.
     */
    fun clearUserData() {
        Prefs.clear()
    }
}
