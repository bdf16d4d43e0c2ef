/*
 * Overlay that dims its area with translucent white, except for a clear circle in the centre
 * outlined in the primary colour. The layer is drawn once into a cached bitmap, which is rebuilt
 * after a size change, and onDraw paints it at the current mAlpha. show fades mAlpha up to 180
 * over one second, and hide drops it to 0 at once. Each works through a ValueAnimator that redraws
 * the view on every step.
 */
package ru.mellelia.android.client.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import ru.mellelia.android.client.R;

public class MapCircleView extends View {
    private static final int CIRCLE_STROKE_WIDTH = 8;
    private static final int DEFAULT_ALPHA = 180;
    private static final int SHOW_DURATION = 1000;
    private Paint circlePaint;
    private Paint srcPaint;
    private Paint bitmapPaint;
    private Bitmap bitmapCircle;
    private int mAlpha;
    private ValueAnimator animator;

    public MapCircleView(Context context) {
        super(context);
        init();
    }

    public MapCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MapCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        // Built from the canvas size on the first draw and reused until onSizeChanged clears the
        // cache.
        Bitmap bitmapCircle = getBitmapCircle(canvasWidth, canvasHeight);

        // The whole layer, outline included, is blended at this alpha; 180 of 255 is about 70
        // percent opaque.
        bitmapPaint.setAlpha(mAlpha);
        canvas.drawBitmap(bitmapCircle, 0, 0, bitmapPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmapCircle = null;
    }

    private Bitmap getBitmapCircle(int canvasWidth, int canvasHeight) {
        if (bitmapCircle != null) {
            return bitmapCircle;
        }

        // Example: a 1080 by 1920 canvas gives a radius of 324 around the centre (540, 960).
        float radius = Math.min(canvasWidth, canvasHeight) * 0.3f;
        float bgCenterX = canvasWidth * 0.5f;
        float bgCenterY = canvasHeight * 0.5f;

        Bitmap mBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(getResources().getColor(R.color.white));
        // With DST_OUT, the opaque fill erases the white beneath it and leaves a transparent hole.
        // The stroke drawn next straddles the hole's edge, 4 pixels on each side.
        mCanvas.drawCircle(bgCenterX, bgCenterY, radius, srcPaint);
        mCanvas.drawCircle(bgCenterX, bgCenterY, radius, circlePaint);

        bitmapCircle = mBitmap;
        return bitmapCircle;
    }

    public void hide() {
        setAlpha(0, 0);
    }

    public void show() {
        setAlpha(DEFAULT_ALPHA, SHOW_DURATION);
    }

    /**
     * A private overload, separate from View.setAlpha(float): it animates mAlpha from its current
     * value and leaves the view's own alpha unchanged. Cancelling the running animator first stops
     * two animators from writing mAlpha at once.
     */
    private void setAlpha(int endValue, int duration) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(mAlpha, endValue);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mAlpha = (Integer) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void init() {
        mAlpha = DEFAULT_ALPHA;

        srcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        srcPaint.setColor(Color.WHITE);
        srcPaint.setStyle(Paint.Style.FILL);
        srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(getResources().getColor(R.color.primary));
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
}
