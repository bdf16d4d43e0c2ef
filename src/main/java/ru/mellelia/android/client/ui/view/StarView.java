/*
 * Draws a row of maxRating star drawables, with the first rating ones full and the rest empty,
 * sized to fit inside the padding. Its height can follow from its width divided by the star count.
 * All constructors go through init, which reads the styled attributes and loads both drawables.
 * setRating stores the value, halves the padding so the stars redraw larger, and posts a runnable
 * that restores the padding 200 ms later, then calls the listener. Only one restore can be
 * pending, because restorePadding is shared between setRating and the runnable.
 */
package ru.mellelia.android.client.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import ru.mellelia.android.client.R;

public class StarView extends View {

    /**
     * Delay in milliseconds, as used by postDelayed.
     */
    private static final int DELAY_ANIMATION = 200;
    private static final int DEFAULT_MAX_RATING = 5;

    private int maxRating = DEFAULT_MAX_RATING;
    /**
     * Number of full stars drawn; it is only capped from above.
     */
    private int rating;

    private Drawable starFull;
    private Drawable starEmpty;

    private OnRateChangeListener listener;

    /**
     * Bound to the looper of the thread that builds the view, which is where the restore runnable
     * runs.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null only while a padding restore is still pending.
     */
    private Runnable restorePadding;

    public interface OnRateChangeListener {
        void onRateChanged(StarView starView);
    }

    public StarView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public void setOnRateChangeListener(OnRateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                // AT_MOST uses one star-width of height without exceeding the limit; e.g. width
                // 500 with 5 stars asks for 100.
                setMeasuredDimension(width, Math.min(width / maxRating, MeasureSpec.getSize(heightMeasureSpec)));
                break;

            case MeasureSpec.EXACTLY:
                setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
                break;

            default:
                // UNSPECIFIED also takes one slot width as the height.
                setMeasuredDimension(width, width / maxRating);
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        final int availableWidth = (getWidth() - paddingLeft - paddingRight);
        final int availableHeight = (getHeight() - paddingTop - paddingBottom);

        canvas.save();

        // Each star gets an equal slot, and the icon is the largest square fitting both slot and
        // height; e.g. 500 x 80 with 5 stars gives step 100 and size 80.
        final int step = availableWidth / maxRating;
        final int starSize = Math.min(step, availableHeight);

        // Centers the first star in its slot and vertically; with the numbers above the offset is
        // 10 px across and 0 px down.
        canvas.translate(getPaddingLeft() + ((step - starSize) / 2), getPaddingTop() + ((availableHeight - starSize) / 2));

        for (int index = 0; index < maxRating; index++) {
            Drawable starDrawable = getScaledDrawable(index < rating ? starFull : starEmpty, starSize);
            if (index > 0) {
                // Moves one slot right per star after the first, so the translations add up along
                // the row.
                canvas.translate(step, 0);
            }
            // A scaled BitmapDrawable reports the new bitmap's size, while any other drawable
            // comes back unscaled and is drawn at its own intrinsic size.
            starDrawable.setBounds(0, 0, starDrawable.getIntrinsicWidth(), starDrawable.getIntrinsicHeight());
            starDrawable.draw(canvas);
        }

        canvas.restore();
    }

    private Drawable getScaledDrawable(Drawable drawable, int size) {
        if (drawable != null && drawable instanceof BitmapDrawable) {
            // Builds a new bitmap for each star on every draw.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), size, size, false);
            drawable = new BitmapDrawable(getResources(), scaledBitmap);
        }
        return drawable;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.StarView, defStyle, 0);

        // The initial rating is capped at the star count.
        maxRating = a.getInt(R.styleable.StarView_starCount, DEFAULT_MAX_RATING);
        rating = a.getInt(R.styleable.StarView_rating, 0);
        // A negative rating is kept, and onDraw then shows every star empty.
        rating = Math.min(rating, maxRating);

        // The TypedArray is recycled once the values are read; nothing reads it after this.
        a.recycle();

        loadStars();
    }

    private void loadStars() {
        Resources res = getContext().getResources();
        starFull = res.getDrawable(R.drawable.ic_star_full);
        starEmpty = res.getDrawable(R.drawable.ic_star_empty);
    }

    public void setRating(int rating) {
        // Only the upper bound is enforced here.
        this.rating = Math.min(rating, maxRating);

        // A pulse still running is ended first, so the padding captured below is the original.
        if (restorePadding != null) {
            handler.removeCallbacks(restorePadding);
            restorePadding.run();
        }

        // These values are final locals so the runnable below can restore exactly them.
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        // Halving the padding enlarges the drawing area for the pulse; odd values round down, e.g.
        // 15 becomes 7.
        setPadding(paddingLeft / 2, paddingTop / 2, paddingRight / 2, paddingBottom / 2);

        invalidate();

        // animation
        restorePadding = new Runnable() {
            @Override
            public void run() {
                // Cleared first so a later setRating does not run this restore a second time.
                restorePadding = null;
                setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                invalidate();
            }
        };
        handler.postDelayed(restorePadding, DELAY_ANIMATION);

        // The listener fires on every call, even when the rating did not change.
        if (listener != null) {
            listener.onRateChanged(this);
        }
    }

    public int getRating() {
        return rating;
    }

    public int getMaxRating() {
        return maxRating;
    }

}
