/*
 * Wraps a bitmap in a rounded drawable, using the corner radius fixed at construction, and sets it
 * on an image view; a null bitmap or view is ignored.
 */
package com.synomex.displayer;

import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

/**
 * Shows a bitmap with rounded corners of the given radius in pixels.
 */
public class RoundedBitmapDisplayer {

    private final int cornerRadius;

    public RoundedBitmapDisplayer(int cornerRadiusPixels) {
        this.cornerRadius = cornerRadiusPixels;
    }

    public void display(Bitmap bitmap, ImageView imageView) {
        if (bitmap == null || imageView == null) {
            return;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageView.getResources(), bitmap);
        drawable.setCornerRadius(cornerRadius);
        // Anti-aliasing smooths the curved edges of the corners.
        drawable.setAntiAlias(true);
        imageView.setImageDrawable(drawable);
    }
}
