package com.cv.hatyaiwit.app.library.Object;

/**
 * One image of a list handed to the fullscreen viewers as a Gson JSON array under "images". An id
 * left null is left out of the JSON.
 */
public class ImageListObject {

    private Integer id;
    private String img;

    public Integer getId(){return id;}
    public void setId(Integer id){this.id = id;}

    public String getImg(){return img;}
    public void setImg(String img){this.img = img;}
}
