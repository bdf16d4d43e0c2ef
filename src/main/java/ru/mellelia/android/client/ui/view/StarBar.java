/*
 * Turns touches into a whole-star rating: every touch event, moves included, maps the x position
 * inside the horizontal padding to a star slot and passes it to the inherited setRating, which
 * caps it, pulses the stars and notifies the listener.
 */
package ru.mellelia.android.client.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class StarBar extends StarView {

    public StarBar(Context context) {
        super(context);
    }

    public StarBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StarBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        trackTouchEvent(event);
        return super.onTouchEvent(event);
    }

    private void trackTouchEvent(MotionEvent event) {
        final int width = getWidth();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int available = width - paddingLeft - paddingRight;

        int x = (int) event.getX();
        int rating;
        // A touch left of the padding clears the rating to 0, and one right of it fills every
        // star.
        if (x < paddingLeft) {
            rating = 0;
        } else if (x > width - paddingRight) {
            rating = getMaxRating();
        } else {
            // The division is done on ints before the float conversion; e.g. width 500, no
            // padding, 5 stars gives step 100, so x 250 gives 3, and x exactly 500 gives 6, which
            // setRating caps to 5.
            float step = available / getMaxRating();
            rating = (int) ((x - paddingLeft) / step) + 1;
        }

        setRating(rating);
    }

}
