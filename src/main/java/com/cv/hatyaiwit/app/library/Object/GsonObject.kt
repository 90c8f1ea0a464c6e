/*
 * Carries many unrelated fields as mutable, nullable properties with no methods or checks, so a
 * caller sets just the fields one call needs and leaves every other field null.
 */
package com.cv.hatyaiwit.app.library.Object

class GsonObject {

    var hash_key: String? = null
    var token: String? = null
    var version: String? = null
    var uid: String? = null

    /**
     * start, rows, page and id are Int, while numeric-looking fields such as numberpost, cnumber
     * and province_id are String.
     */
    var start: Int? = null
    var rows: Int? = null
    var nickname: String? = null
    var fname: String? = null
    var lname: String? = null
    var fullname: String? = null
    var startpage: String? = null
    var avatar: String? = null
    var cid: String? = null
    var fn_name: String? = null


    var numberpost: String? = null
    var cnumber: String? = null

    var page: Int? = null


    var id: Int? = null
    var sendName: String? = null
    var sendText: String? = null


    var lang: String? = null
    var latitude: String? = null
    /**
     * The name is spelled longtitude here but longitude in ShowListObject, so code copying between
     * the two classes must use each exact name.
     */
    var longtitude: String? = null
    var platform: String? = null


    var keyword: String? = null
    var allId: String? = null


    var type: String? = null

    var reason: String? = null

    var table: String? = null
    var tid: String? = null


    var subject: String? = null
    var description: String? = null
    var email: String? = null

    var uploadKey: String? = null

    /**
     * password and confirm_password are independent strings; nothing in this class compares them.
     */
    var password: String? = null
    var confirm_password: String? = null
    var username: String? = null
    var facebook_id: String? = null
    var login_type: String? = null

    var line_id: String? = null
    var detail: String? = null
    var contact2: String? = null

    var title: String? = null
    var tel: String? = null
    var address: String? = null
    var filter_gov: String? = null

    var wantCall: String? = null
    var name: String? = null
    var local_id: String? = null




    /**
     * Dates are plain strings with no parsing, so their format depends entirely on whoever sets
     * them.
     */
    var start_date: String? = null
    var end_date: String? = null
    var fax: String? = null


    var assign_sdate: String? = null


    var img_path: String? = null

    var notification: String? = null


    var province_id: String? = null

    var amphur_id: String? = null

    var tambon: String? = null


}
