/*
 * Redraws a SeekBar as a bitmap track drawn along the bottom edge, with a round-capped line and a
 * tick at every step, plus a thumb bitmap along the top edge. The track is built once, on the
 * first draw, from the width at that moment, and then cached in progressBitmap. One Paint is
 * shared by init, onDraw and the track builder, which leaves its color set to the primary color.
 * Touches in the top quarter are ignored; all others go to SeekBar first, and then the progress is
 * set again from the x position.
 */
package ru.mellelia.android.client.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import ru.mellelia.android.client.R;

public class TimeBar extends SeekBar {

    private Bitmap progressBitmap;
    private Paint drawablePaint;

    public TimeBar(Context context) {
        super(context);
        init();
    }

    public TimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean result = false;
        final int height = getHeight();
        // Events in the top quarter of the height return false and are not consumed.
        if (event.getY() >= height / 4) {
            result = super.onTouchEvent(event);
            // Runs after the superclass, so its progress value is the one kept.
            trackTouchEvent(event);
        }
        return result;
    }

    @Override
    protected synchronized void onDraw(@NonNull Canvas canvas) {
        Bitmap trackBitmap = getProgressBitmap();
        // Puts the track against the bottom edge.
        canvas.drawBitmap(trackBitmap, 0, getHeight() - trackBitmap.getHeight(), drawablePaint);
        // The thumb must be a BitmapDrawable; any other drawable fails this cast.
        Bitmap thumb = ((BitmapDrawable) getThumb()).getBitmap();
        // The thumb moves in whole step widths from the left edge and does not add the thumb
        // offset.
        canvas.drawBitmap(thumb, getScaleStep() * getProgress(), 0, drawablePaint);
    }

    private Bitmap getProgressBitmap() {
        if (progressBitmap == null) {
            progressBitmap = createProgressBitmap();
        }
        return progressBitmap;
    }

    private Bitmap createProgressBitmap() {
        /** Draw progress line */
        final int trackHeight = (int) (getThumb().getIntrinsicHeight() * 0.1f);
        final int progressWidth = getWidth();
        final int thumbOffset = getThumbOffset();

        final Bitmap image = Bitmap.createBitmap(progressWidth, trackHeight, Bitmap.Config.ARGB_8888);
        final Canvas mCanvas = new Canvas(image);

        int middle = trackHeight / 2;
        float line = 0.3f * trackHeight;
        float point = 0.5f * trackHeight;

        final int color = getResources().getColor(R.color.primary);
        drawablePaint.setColor(color);
        mCanvas.drawCircle(thumbOffset, middle, line, drawablePaint);
        mCanvas.drawCircle(progressWidth - thumbOffset, middle, line, drawablePaint);
        mCanvas.drawRect(thumbOffset, middle - line, progressWidth - thumbOffset, middle + line, drawablePaint);

        /** Draw points */
        for (int index = 1; index < getMax(); index++) {
            float scale = (getScaleStep() * index) + thumbOffset;
            mCanvas.drawCircle(scale, middle, point, drawablePaint);

            // Each tick gets a white center of 0.6 times its radius, and the color is then set
            // back for the next one.
            drawablePaint.setColor(getResources().getColor(R.color.white));
            mCanvas.drawCircle(scale, middle, point * 0.6f, drawablePaint);
            drawablePaint.setColor(color);
        }

        return image;
    }

    private int getScaleStep() {
        // Integer step between ticks; e.g. width 520, thumb offset 10 and max 10 gives 50.
        return (getWidth() - getThumbOffset() * 2) / getMax();
    }

    private void trackTouchEvent(MotionEvent event) {
        final int width = getWidth();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int available = width - paddingLeft - paddingRight;

        float scale;
        final int x = (int) event.getX();
        if (x < paddingLeft) {
            scale = 0.0f;
        } else if (x > width - paddingRight) {
            scale = 1.0f;
        } else {
            // The fraction is taken inside the padding, not the thumb offset used for drawing.
            scale = (float) (x - paddingLeft) / (float) available;
        }

        // Rounds to the nearest step; e.g. 400 px available, x 130 past the padding, max 10 gives
        // 3.25, so progress becomes 3.
        setProgress(Math.round(scale * getMax()));
    }

    private void init() {
        drawablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawablePaint.setStyle(Paint.Style.FILL);
        drawablePaint.setStrokeCap(Paint.Cap.ROUND);

        Drawable thumbDrawable = getResources().getDrawable(R.drawable.ic_thumb);
        setThumb(thumbDrawable);
    }
}
