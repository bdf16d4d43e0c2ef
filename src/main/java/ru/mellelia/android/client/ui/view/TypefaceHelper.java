package ru.mellelia.android.client.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ru.mellelia.android.client.R;

public class TypefaceHelper {

    private static final String TAG = TypefaceHelper.class.getSimpleName();

    /**
     * A process-wide cache keyed by asset path. It is a plain HashMap with no locking, so calls
     * belong on one thread.
     */
    private static final Map<String, Typeface> cachedFonts = new HashMap<>();

    private TypefaceHelper() {
    }

    /**
     * Sets custom font.
     *
     * @param ctx       the ctx of current context
     * @param textView  the text view to apply custom font
     * @param assetFile the file of asset with font
     */
    public static void setCustomFont(Context ctx, TextView textView, String assetFile) {
        Typeface tf = getTypeface(ctx, assetFile);
        if (tf != null) {
            // Adds subpixel and anti-alias rendering on top of the existing paint flags.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            textView.setTypeface(tf);
        }
    }

    /**
     * Sets custom font.
     *
     * @param ctx  the ctx of current context
     * @param attrs the attrs of the view
     * @param view  the view that calls the method
     */
    public static void setCustomFont(Context ctx, TextView view, AttributeSet attrs) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.TextFont);
        // Without the attribute the view keeps its default typeface.
        String customFont = a.getString(R.styleable.TextFont_customFont);
        if (customFont != null) {
            setCustomFont(ctx, view, customFont);
        }
        a.recycle();
    }

    private static Typeface getTypeface(Context ctx, String assetFile) {
        Typeface tf;
        if (cachedFonts.containsKey(assetFile)) {
            tf = cachedFonts.get(assetFile);
        } else {
            try {
                // Failures are logged and not cached, so a bad path is retried on every call and
                // leaves the font unchanged.
                tf = Typeface.createFromAsset(ctx.getAssets(), assetFile);
                cachedFonts.put(assetFile, tf);
            } catch (Exception e) {
                Log.e(TAG, "Could not get typeface: " + e.getMessage());
                tf = null;
            }
        }
        return tf;
    }

}
