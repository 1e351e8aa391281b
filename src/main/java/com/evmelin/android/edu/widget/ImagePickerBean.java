package com.evmelin.android.edu.widget;

/** A folder of pictures in the image picker: its path, how many it holds, and its first picture. */
public class ImagePickerBean {
    private String path;
    /**
     * Shown as the folder cell's count.
     */
    private int count;
    /**
     * The path of the folder's first picture, decoded for the folder's cell.
     */
    private String thumbnail;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
