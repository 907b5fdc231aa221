/*
 * Downloads one image in the background and puts it into the given ImageView on the main thread.
 * The address is Common.ImgUrl followed by the image name given to the constructor.
 */
package com.seltenia.STJOSEPH;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageLoad extends AsyncTask<String, Void, Bitmap> {
    private String imageName;
    private ImageView imageView;

    public ImageLoad(String dirName, String imageName, ImageView imageView, Context context) {
        this.imageName = imageName;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            InputStream inputStream = new URL(Common.ImgUrl + imageName).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A failed load, or a stream that BitmapFactory cannot decode, leaves the view's current
        // image unchanged.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
