package com.cv.hatyaiwit.app.library.Object;

/**
 * One image of a list handed to the fullscreen viewers as a Gson JSON array under "images". The
 * viewers read "id" as an int, so an id never set goes out as 0.
 */
public class ImageListObject {

    private int id;
    private String img;

    public int getId(){return id;}
    public void setId(int id){this.id = id;}

    public String getImg(){return img;}
    public void setImg(String img){this.img = img;}
}
