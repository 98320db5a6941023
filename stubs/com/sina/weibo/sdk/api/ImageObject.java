// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the image part of a Weibo post; the image is kept
// as PNG bytes in imageData.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageObject {

    /** PNG bytes of the bitmap last given to setImageObject, or null. */
    public byte[] imageData;

    public void setImageObject(Bitmap bitmap) {
        if (bitmap == null) {
            imageData = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        imageData = out.toByteArray();
    }
}
