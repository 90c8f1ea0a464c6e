/*
 * Holds one comment's fields as mutable nullable properties, except rating, which defaults to
 * zero.
 */
package com.cv.hatyaiwit.app.library.Object

class CommentObject {

    var id: Int? = null
    var tid: String? = null
    var name: String? = null
    var subject: String? = null
    var email: String? = null
    var description: String? = null
    var rating: Int = 0
    var uploadKey: String? = null

}
