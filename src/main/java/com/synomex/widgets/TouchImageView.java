/*
 * Shows an image scaled to fit the view and centred, then lets the user pinch-zoom it up to four
 * times that fit and drag it while it is zoomed. One Matrix holds the whole transform. fitImage
 * rebuilds it whenever the image or the view size changes. The scale listener and the one-finger
 * drag post their changes onto it, and each change ends in keepInside, which shifts the image back
 * so it stays centred or covers the view. zoom is the scale relative to the fit, and every refit
 * resets it to 1.
 */
package com.synomex.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image and lets the user zoom it with two fingers (up to MAX_SCALE
 * times) and move the zoomed image with one, never past its edges.
 */
public class TouchImageView extends ImageView {

    /**
     * Upper bound for zoom, as a multiple of the fitted size rather than of the image's own
     * pixels.
     */
    private static final float MAX_SCALE = 4f;

    /**
     * The single transform that is handed to setImageMatrix; fitImage, onScale and the drag all
     * mutate it in place.
     */
    private final Matrix imageMatrix = new Matrix();
    /**
     * Last pointer position seen, so each ACTION_MOVE translates by the delta since the previous
     * event rather than since the touch began.
     */
    private final PointF last = new PointF();
    private float fitScale = 1f;
    /**
     * Current scale relative to the fitted size, kept within 1..MAX_SCALE; 1 means the image is
     * exactly fitted.
     */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Without MATRIX scale type, ImageView ignores setImageMatrix and applies its own scaling.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // Clamps the requested zoom: at zoom 3.5 a gesture factor of 1.5 would give 5.25,
                // which is capped to 4.
                float newZoom = Math.max(1f, Math.min(MAX_SCALE, zoom * factor));
                // Recomputes the factor actually applied, so zoom and the matrix stay in step: 4 /
                // 3.5 ≈ 1.143 in the example above.
                factor = newZoom / zoom;
                zoom = newZoom;
                // Scaling about the focus point keeps the spot between the fingers under the
                // fingers.
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size invalidates the old fit, so the image is refitted and any zoom or pan is
        // dropped.
        fitImage();
    }

    /**
     * Scales the image to fit the view and centres it, at zoom 1.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // imageMatrix is still null if this runs from the ImageView constructor, before this
        // class's field initializers. Zero view size or a drawable without intrinsic size would
        // make the division below meaningless.
        if (imageMatrix == null || drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        // Takes the smaller ratio so the whole image fits: a 2000×1000 image in a 1080×1920 view
        // gives min(0.54, 1.92) = 0.54, i.e. 1080×540.
        fitScale = Math.min(getWidth() / dw, getHeight() / dh);
        zoom = 1f;
        imageMatrix.reset();
        imageMatrix.postScale(fitScale, fitScale);
        // Splits the leftover space evenly: (1920 − 540) / 2 = 690 px above and below in the
        // example, 0 at the sides.
        imageMatrix.postTranslate((getWidth() - dw * fitScale) / 2, (getHeight() - dh * fitScale) / 2);
        setImageMatrix(imageMatrix);
    }

    /**
     * Centres the image along a side where it is smaller than the view; elsewhere no gap is left at
     * its edges.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Maps the drawable's own rectangle through the matrix to get where the image currently
        // lies on screen.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(bounds);
        imageMatrix.postTranslate(shift(bounds.left, bounds.right, getWidth()), shift(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(imageMatrix);
    }

    /**
     * Returns the offset along one axis that keeps the span [start, end] placed correctly in a
     * view of viewSize.
     */
    private static float shift(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            // Span no wider than the view is centred: start 10, end 70, view 100 gives (100 − 60)
            // / 2 − 10 = 10, moving it to 20..80.
            return (viewSize - size) / 2 - start;
        }
        if (start > 0) {
            // Span wider than the view but with a gap at the start: start 10, end 160 gives −10,
            // so it begins at 0.
            return -start;
        }
        if (end < viewSize) {
            // Gap at the end: start −80, end 70, view 100 gives 30, so the span becomes −50..100.
            return viewSize - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, so it can tell when a second finger starts a pinch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only with one finger, outside a pinch, and when zoomed in; at zoom 1 the
                // image already fits, so there is nothing to pan.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && zoom > 1f) {
                    imageMatrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInside();
                }
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays becomes the one that moves the image.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                // Only pointers 0 and 1 are considered, so with three fingers down the survivor
                // picked may not be the one that keeps moving.
                last.set(event.getX(index), event.getY(index));
                break;
        }
        // Passes the event on for the view's own click handling; returning true keeps the rest of
        // the gesture coming to this view.
        super.onTouchEvent(event);
        return true;
    }
}
