package com.cv.hatyaiwit.app.library.Object;

/**
 * The contact_city request body. Gson uses the field names as the JSON keys.
 */
public class ContactusObject {

    private String contactname;
    private String contactemail;
    private String contactdetail;

    public void setContactname(String contactname){this.contactname = contactname;}

    public void setContactemail(String contactemail){this.contactemail = contactemail;}

    public void setContactdetail(String contactdetail){this.contactdetail = contactdetail;}
}
