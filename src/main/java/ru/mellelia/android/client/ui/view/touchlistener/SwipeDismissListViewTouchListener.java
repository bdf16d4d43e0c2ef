package ru.mellelia.android.client.ui.view.touchlistener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Touch listener for a ListView that lets the user swipe a row sideways to dismiss it.
 * The row follows the finger and fades; released past half the list width (or flung sideways)
 * it slides out, its height collapses, and then DismissCallbacks.onDismiss gets the positions.
 * Rows dismissed while others are still animating are reported together, in one call.
 * Set it with setOnTouchListener and set makeScrollListener() as the list's scroll listener.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Decides which rows may be swiped and is told which were dismissed.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /**
         * The positions are sorted in descending order, so the rows can be removed one by one.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private int mViewWidth = 1;
    private boolean mPaused;

    // The gesture in progress
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;

    // Rows that are animating out, and how many of them are not done yet
    private final List<PendingDismiss> mPendingDismisses = new ArrayList<>();
    private int mDismissAnimationRefCount;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * Scroll listener that pauses swiping while the user scrolls the list.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                mDownView = findChild((int) event.getX(), (int) event.getY());
                if (mDownView != null) {
                    mDownX = event.getX();
                    mDownY = event.getY();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    if (mDownPosition != AbsListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(event);
                    } else {
                        mDownView = null;
                    }
                }
                // The list still gets the down event, for clicks and scrolling.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getX() - mDownX;
                checkSwipeStart(event, deltaX);
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getX() - mDownX;
                // The release point counts as the last move.
                checkSwipeStart(event, deltaX);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                if (mSwiping && Math.abs(deltaX) > mViewWidth / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mSwiping && mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // A fling counts only in the direction the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    ++mDismissAnimationRefCount;
                    downView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    downView.animate().setListener(null);
                                    performDismiss(downView, downPosition);
                                }
                            });
                } else if (mSwiping) {
                    slideBack(mDownView);
                }
                boolean handled = mSwiping;
                reset();
                if (handled) {
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mDownView != null && mSwiping) {
                    slideBack(mDownView);
                }
                reset();
                break;
            }
        }
        return false;
    }

    /**
     * Starts the swipe once the finger went sideways past the touch slop, and mostly sideways.
     * The list then gets a cancel, so it neither scrolls nor shows a pressed row.
     */
    private void checkSwipeStart(MotionEvent event, float deltaX) {
        float deltaY = event.getY() - mDownY;
        if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
            mSwiping = true;
            mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
            mListView.requestDisallowInterceptTouchEvent(true);

            MotionEvent cancelEvent = MotionEvent.obtain(event);
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
            mListView.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }
    }

    private View findChild(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    private void slideBack(View view) {
        view.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(mAnimationTime)
                .setListener(null);
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = AbsListView.INVALID_POSITION;
        mSwiping = false;
    }

    /**
     * Collapses the row's height, then, when every pending row is done, reports them all and
     * restores the row views (the list recycles them).
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();

        ValueAnimator animator = ValueAnimator.ofInt(dismissView.getHeight(), 1).setDuration(mAnimationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --mDismissAnimationRefCount;
                if (mDismissAnimationRefCount > 0) {
                    return;
                }
                PendingDismiss[] pending = mPendingDismisses.toArray(new PendingDismiss[0]);
                mPendingDismisses.clear();
                Arrays.sort(pending);
                int[] dismissPositions = new int[pending.length];
                for (int i = 0; i < pending.length; i++) {
                    dismissPositions[i] = pending[i].position;
                }
                mCallbacks.onDismiss(mListView, dismissPositions);

                for (PendingDismiss pendingDismiss : pending) {
                    View view = pendingDismiss.view;
                    view.setAlpha(1f);
                    view.setTranslationX(0);
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = pendingDismiss.originalHeight;
                    view.setLayoutParams(params);
                }
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        mPendingDismisses.add(new PendingDismiss(dismissPosition, dismissView, lp.height));
        animator.start();
    }

    private static class PendingDismiss implements Comparable<PendingDismiss> {
        final int position;
        final View view;
        // The layout height to restore, e.g. WRAP_CONTENT
        final int originalHeight;

        PendingDismiss(int position, View view, int originalHeight) {
            this.position = position;
            this.view = view;
            this.originalHeight = originalHeight;
        }

        /**
         * Descending order of positions.
         */
        @Override
        public int compareTo(PendingDismiss other) {
            return Integer.compare(other.position, position);
        }
    }
}
