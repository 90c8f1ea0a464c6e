/*
 * Holds one list item's fields as mutable, nullable properties with no logic; dates appear both
 * whole (event_date, date, create_date) and split into day, month and year strings.
 */
package com.cv.hatyaiwit.app.library.Object

class ShowListObject {

    var controller: String? = null
    var location: String? = null
    var latitude: String? = null
    /**
     * Coordinates are strings, so any use as numbers needs parsing, which fails on null or
     * non-numeric text.
     */
    var longitude: String? = null


    var name: String? = null
    var tel: String? = null

    var from: String? = null
    var header: String? = null
    var detail: String? = null
    var displayImage: String? = null
    /**
     * num, file_len and id are Int, while counts such as hits, love and num_page are String.
     */
    var num: Int? = null
    var hits: String? = null
    var love: String? = null
    var uploadKey: String? = null
    var subject: String? = null
    var type: String? = null

    var link: String? = null
    var event_date: String? = null
    var date: String? = null
    var sDay: String? = null
    var sMonth: String? = null

    var eDay: String? = null
    var eMonth: String? = null

    var place: String? = null

    var status: String? = null

    var tocontact: String? = null


    var table: String? = null
    /**
     * A nullable Boolean, so null is a third state distinct from false and must be handled by
     * readers.
     */
    var show_faq: Boolean? = null

    var file_len: Int? = null

    var id: Int? = null
    var sYear: String? = null
    var eYear: String? = null
    var reply: String? = null
    /**
     * display_image and displayImage are separate properties; setting one leaves the other null.
     */
    var display_image: String? = null
    var fn_name: String? = null
    var address: String? = null
    var title_detail: String? = null
    var description: String? = null
    var email: String? = null

    var cid: String? = null
    var position: String? = null

    var create_date: String? = null
    var reply_by_admin: String? = null
    var read_status: String? = null
    var fullname: String? = null
    var cate_name: String? = null
    var tid: String? = null

    var comment: String? = null
    var create_ip: String? = null
    var countdown: String? = null

    var nickname: String? = null


    var num_page: String? = null
}
