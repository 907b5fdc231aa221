/*
 * Holds one grid entry: a bitmap, the title shown with it and an id string, all three fixed at
 * construction.
 */
package com.seltenia.STJOSEPH;

import android.graphics.Bitmap;

public class ImageItem {
    private Bitmap image;
    private String title;
    private String imageId;

    public ImageItem(Bitmap image, String title, String imageId) {
        this.image = image;
        this.title = title;
        this.imageId = imageId;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getImageId() {
        return imageId;
    }
}
