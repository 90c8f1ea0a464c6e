/*
 * A plain holder of three strings, a file's name, path and size text, each with its own getter and
 * setter and no checks, so each may be null until set.
 */
package com.cv.hatyaiwit.app.library.Object;

/**
 * One downloadable file of a detail page.
 */
public class FileObject {

    private String filename;
    private String filepath;
    private String filesizes;

    public String getFilename(){return filename;}
    public void setFilename(String filename){this.filename = filename;}

    public String getFilepath(){return filepath;}
    public void setFilepath(String filepath){this.filepath = filepath;}

    public String getFilesizes(){return filesizes;}
    public void setFilesizes(String filesizes){this.filesizes = filesizes;}
}
