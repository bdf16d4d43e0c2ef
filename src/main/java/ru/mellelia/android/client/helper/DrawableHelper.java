/*
 * Loads a drawable resource and, when a disabled look is requested, returns a greyscale copy
 * instead. The copy is built by decoding the resource as a bitmap and redrawing it through one
 * shared paint whose colour filter removes all saturation.
 */
package ru.mellelia.android.client.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableHelper {
    /**
     * Built on first use by getPaintLogo and then reused for every greyed bitmap.
     */
    private static Paint paintLogo;
    public static Drawable getDrawable(Context context, int resId, boolean isDisable) {
        Resources res = context.getResources();
        Drawable result = res.getDrawable(resId);
        if (isDisable) {
            // The resource is decoded again as a raw bitmap, and the drawable fetched above is
            // replaced by the greyed copy.
            Bitmap source = BitmapFactory.decodeResource(res, resId);
            // ARGB_8888 keeps the alpha channel, so transparent areas of the source stay
            // transparent.
            Bitmap greyBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(greyBitmap);
            canvas.drawBitmap(source, 0, 0, getPaintLogo());
            result = new BitmapDrawable(res, greyBitmap);
        }
        return result;
    }

    private static Paint getPaintLogo() {
        if (paintLogo == null) {
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns each pixel into a weighted grey and leaves alpha unchanged.
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            paintLogo = new Paint();
            paintLogo.setColorFilter(filter);
        }
        return paintLogo;
    }
}
