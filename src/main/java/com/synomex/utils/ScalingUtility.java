/*
 * Turns image files and resources into bitmaps sized to a target box. File decoding reads only the
 * bounds first, derives an inSampleSize from them, decodes the reduced image, and then
 * createScaledBitmap draws a source rectangle into a destination rectangle on a new ARGB_8888
 * bitmap. The scaling logic changes all three steps, so the sample size, calculateSrcRect and
 * calculateDstRect must stay consistent. An OutOfMemoryError during file decoding is logged and
 * gives null.
 */
package com.synomex.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Base64;

/**
 * Decodes pictures at about the size they are shown, to save memory, and scales them to fit in or
 * fill (crop) a box.
 */
public final class ScalingUtility {

    /**
     * CROP fills the whole box and cuts off what sticks out; FIT shows the whole picture inside
     * the box.
     */
    public enum ScalingLogic {
        CROP, FIT
    }

    private ScalingUtility() {
    }

    /**
     * Full-size decode with no scaling.
     */
    public static Bitmap decodeFile(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            LogUtility.printErrorMessage("ScalingUtility", e);
            return null;
        }
    }

    /**
     * Fits into a square box.
     */
    public static Bitmap decodeFile(String path, int size) {
        return decodeFile(path, size, size, ScalingLogic.FIT);
    }

    public static Bitmap decodeFile(String path, int dstWidth, int dstHeight) {
        return decodeFile(path, dstWidth, dstHeight, ScalingLogic.FIT);
    }

    /**
     * Null when the file is missing or is no picture.
     */
    public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (path == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With this flag only the width and height are read, and no pixels are loaded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // The bounds stay non-positive when the file cannot be decoded as an image.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inJustDecodeBounds = false;
            // Example: a 4000x3000 photo FIT into 400x400 gives 4000/400 = 10.
            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
            // The second decode may still return null; createScaledBitmap passes that on.
            return createScaledBitmap(BitmapFactory.decodeFile(path, options), dstWidth, dstHeight, scalingLogic);
        } catch (OutOfMemoryError e) {
            LogUtility.printErrorMessage("ScalingUtility", e);
            return null;
        }
    }

    /**
     * Works for bitmap and for drawn (vector, shape) resources.
     */
    public static Bitmap decodeResource(Resources res, int resId, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        Bitmap unscaled = BitmapFactory.decodeResource(res, resId);
        if (unscaled == null) {
            Drawable drawable = ResourcesCompat.getDrawable(res, resId, null);
            if (drawable == null) {
                return null;
            }
            // Drawables without an intrinsic size, such as plain colours, are drawn at the target
            // size instead.
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : dstWidth;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : dstHeight;
            unscaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(unscaled);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return createScaledBitmap(unscaled, dstWidth, dstHeight, scalingLogic);
    }

    /**
     * Decodes a Base64 thumbnail (as the server and the messages carry them); null when there is
     * none or it is no picture.
     */
    public static Bitmap createBitmapByThumbnail(String thumbnail) {
        if (Utility.isEmpty(thumbnail)) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(thumbnail, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            LogUtility.printErrorMessage("ScalingUtility", e);
            return null;
        }
    }

    /**
     * The output size is dstRect's size; FILTER_BITMAP_FLAG smooths the pixels while scaling.
     */
    private static Bitmap createScaledBitmap(Bitmap unscaled, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (unscaled == null) {
            return null;
        }
        Rect srcRect = calculateSrcRect(unscaled.getWidth(), unscaled.getHeight(), dstWidth, dstHeight, scalingLogic);
        Rect dstRect = calculateDstRect(unscaled.getWidth(), unscaled.getHeight(), dstWidth, dstHeight, scalingLogic);
        Bitmap scaled = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        canvas.drawBitmap(unscaled, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        // With no usable box the image is decoded at full resolution.
        if (dstWidth <= 0 || dstHeight <= 0) {
            return 1;
        }
        final float srcAspect = (float) srcWidth / (float) srcHeight;
        final float dstAspect = (float) dstWidth / (float) dstHeight;
        // FIT divides along the side that limits the fit, while CROP divides along the side that
        // must still cover the box. Example: 4000x3000 into 400x400 with CROP gives 3000/400 = 7.
        boolean byWidth = (scalingLogic == ScalingLogic.FIT) == (srcAspect > dstAspect);
        int sampleSize = byWidth ? srcWidth / dstWidth : srcHeight / dstHeight;
        // When the image is already smaller than the box, for example 100/400 = 0, this keeps 1.
        return Math.max(1, sampleSize);
    }

    private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        // CROP takes a centred window with the box's aspect ratio. Example: 4000x3000 into 400x400
        // gives a window 3000 wide with left 500, so Rect(500, 0, 3500, 3000).
        if (scalingLogic == ScalingLogic.CROP && dstWidth > 0 && dstHeight > 0) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;
            if (srcAspect > dstAspect) {
                final int srcRectWidth = (int) (srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                final int srcRectHeight = (int) (srcWidth / dstAspect);
                final int srcRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, srcRectTop, srcWidth, srcRectTop + srcRectHeight);
            }
        }
        // FIT, or a crop with no box, uses the whole picture.
        return new Rect(0, 0, srcWidth, srcHeight);
    }

    private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        // With no box the output keeps the decoded size.
        if (dstWidth <= 0 || dstHeight <= 0) {
            return new Rect(0, 0, srcWidth, srcHeight);
        }
        if (scalingLogic == ScalingLogic.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;
            // Example: 1000x750 FIT into 400x400 gives 400x300. Math.max keeps each side at least
            // 1 pixel for extreme aspect ratios, because createBitmap needs positive sizes.
            if (srcAspect > dstAspect) {
                return new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
            } else {
                return new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
            }
        }
        // CROP output is exactly the box size.
        return new Rect(0, 0, dstWidth, dstHeight);
    }
}
