/*
 * Fades a view from fully transparent to opaque over the given milliseconds, slowing toward the
 * end; a null view is ignored.
 */
package com.synomex.displayer;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;

/**
 * Fades a freshly loaded image in.
 */
public class FadeInBitmapDisplayer {

    public static void animate(View imageView, int durationMillis) {
        if (imageView != null) {
            AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
            fadeImage.setDuration(durationMillis);
            fadeImage.setInterpolator(new DecelerateInterpolator());
            imageView.startAnimation(fadeImage);
        }
    }
}
