// Stand-in for multipleimageselect (com.darsh.multipleimageselect.models.Image), written from the
// app's callers: a Parcelable holding the picked file's path.
package com.darsh.multipleimageselect.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Image implements Parcelable {
    public String path;

    public Image(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        public Image createFromParcel(Parcel source) {
            return new Image(source.readString());
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
