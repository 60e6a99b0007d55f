package com.cylevel.ihomecontrol;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Makes an asset font the app's default by replacing one of Typeface's static fields, for example
 * DEFAULT, with it. A failure is only printed, and the platform font then stays.
 */
final class FontsOverride {
    static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        try {
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
