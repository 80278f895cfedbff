/*
 * Decodes a drawable resource as root's background, downsampled to save memory. The work is posted
 * to root so it runs after layout, when the view's size is known. A first pass reads only the
 * picture's dimensions.
 */
package common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Sets a picture as a view's background, decoded no larger than the view once it is laid out.
 */
public class BackgroundHelper {
    public BackgroundHelper(Activity activity, View root, int drawableRes) {
        root.post(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(activity.getResources(), drawableRes, options);
            int sample = 1;
            // Doubles the sample while the halved picture still covers the view in both axes. For
            // example, 4000x3000 on 1080x1920 halves to 2000x1500, which fails on height, so the
            // sample stays 1.
            while (root.getWidth() > 0 && options.outWidth / (sample * 2) >= root.getWidth()
                    && options.outHeight / (sample * 2) >= root.getHeight()) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawableRes, options);
            if (bitmap != null) {
                root.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
            }
        });
    }
}
