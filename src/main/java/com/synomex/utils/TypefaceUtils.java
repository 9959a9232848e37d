/*
 * Loads bundled Roboto font files from the app's assets and returns them as Typeface objects,
 * substituting Typeface.DEFAULT when creation yields null. Nothing here is cached, so each call
 * builds a new Typeface from the asset. Callers that apply a face repeatedly should keep their own
 * reference.
 */
package com.synomex.utils;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceUtils {
    public static Typeface getRobotoRegularTypeface(Context context){
        Typeface fontFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        if (fontFace == null) {
            fontFace = Typeface.DEFAULT;
        }
        return fontFace;
    }
    public static Typeface getRobotoMediumTypeface(Context context){
        Typeface fontFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        if (fontFace == null) {
            fontFace = Typeface.DEFAULT;
        }
        return fontFace;
    }
    public static Typeface getRobotoCondensedLightTypeface(Context context){
        Typeface fontFace = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-condensed.light.ttf");
        if (fontFace == null) {
            fontFace = Typeface.DEFAULT;
        }
        return fontFace;
    }
}
