package ru.mellelia.android.client.ui.view.slidingpanels;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import ru.mellelia.android.client.R;

/**
 * Holds the main content (first child) and a panel (second child). The closed panel lies hidden
 * below the bottom edge; it slides up over the content, which is dimmed while the panel is out.
 * A vertical drag that starts on the panel or on the content's slide_button moves the panel; on
 * release it settles open or closed (a fling decides by its direction, else the drag direction).
 * A tap on slide_button toggles the panel.
 */
public class SlidingUpPanelLayout extends ViewGroup
{
	/** Dim color over the content when the panel is fully open. */
	private static final int DIM_COLOR = 0x99000000;
	/** Animation frames of a full settle (about 250 ms at 60 fps). */
	private static final int SETTLE_FRAMES = 15;
	/** Release velocity, dips per second, from which a fling decides the direction. */
	private static final int MIN_FLING_VELOCITY = 400;

	static final SlidingPanelLayoutImpl IMPL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
			? new SlidingPanelLayoutImplJBMR1() : new SlidingPanelLayoutImplBase();

	public interface PanelSlideListener
	{
		/** The panel moved; slideOffset goes from 0 (closed) to 1 (open). */
		public void onPanelSlide(View panel, float slideOffset);

		public void onPanelOpened(View panel);

		public void onPanelClosed(View panel);
	}

	private PanelSlideListener panelSlideListener;
	private final int touchSlop;
	private final float minFlingVelocity;
	private final Rect tmpRect = new Rect();
	private VelocityTracker velocityTracker;

	private float slideOffset;
	private boolean open;
	private boolean contentDimmed;

	private boolean canDrag;
	private boolean dragging;
	private float initialX;
	private float initialY;
	private float dragStartY;
	private int dragStartTop;

	private boolean settling;
	private float settleFrom;
	private float settleTo;
	private int settleFrame;
	private int settleFrames;
	private final Runnable settleRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			settleStep();
		}
	};

	public SlidingUpPanelLayout(Context context)
	{
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		minFlingVelocity = MIN_FLING_VELOCITY * getResources().getDisplayMetrics().density;
	}

	public void setPanelSlideListener(PanelSlideListener listener)
	{
		panelSlideListener = listener;
	}

	/**
	 * Slides the panel shut (at once while the layout is not shown).
	 */
	public void closePanel()
	{
		smoothSlideTo(0);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		View panel = getPanel();
		if (panel != null) {
			// Touches on the panel's empty parts must not fall through to the content below.
			panel.setClickable(true);
		}
		View slideButton = findViewById(R.id.slide_button);
		if (slideButton != null) {
			slideButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					smoothSlideTo((settling ? settleTo : slideOffset) >= 0.5f ? 0 : 1);
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int w = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		int h = Math.max(0, height - getPaddingTop() - getPaddingBottom());
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int lh = child.getLayoutParams().height;
			// The content fills the layout; the panel takes its own height, at most the layout's.
			int heightSpec = i == 0 || lh == LayoutParams.MATCH_PARENT
					? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
					: lh == LayoutParams.WRAP_CONTENT ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST)
					: MeasureSpec.makeMeasureSpec(Math.min(lh, h), MeasureSpec.EXACTLY);
			child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int left = getPaddingLeft();
		for (int i = 0; i < getChildCount() && i < 2; i++) {
			View child = getChildAt(i);
			int top = i == 0 ? getPaddingTop() : panelTop(slideOffset);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return trackTouch(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Comes here after the drag was intercepted, or when no child took a touch on a drag area.
		return trackTouch(ev) || canDrag;
	}

	private boolean trackTouch(MotionEvent ev)
	{
		final int action = ev.getActionMasked();
		final float x = ev.getX();
		final float y = ev.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			canDrag = isDragArea((int) x, (int) y);
			dragging = false;
			initialX = x;
			initialY = y;
			if (velocityTracker != null) {
				velocityTracker.clear();
			}
			// A touch on the moving panel catches it.
			if (canDrag && (settling || slideOffset > 0 && slideOffset < 1)) {
				stopSettle();
				startDrag(y);
			}
		}
		if (!canDrag) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				float dy = Math.abs(y - initialY);
				if (!dragging && dy > touchSlop && dy > Math.abs(x - initialX)) {
					startDrag(y);
				}
				if (dragging) {
					movePanel(dragStartTop + (int) (y - dragStartY));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					velocityTracker.computeCurrentVelocity(1000);
					float velocity = velocityTracker.getYVelocity();
					boolean toOpen;
					if (action == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
						toOpen = velocity < 0;
					} else if (action == MotionEvent.ACTION_UP && y != dragStartY) {
						toOpen = y < dragStartY;
					} else {
						toOpen = slideOffset >= 0.5f;
					}
					smoothSlideTo(toOpen ? 1 : 0);
				}
				canDrag = false;
				dragging = false;
				velocityTracker.recycle();
				velocityTracker = null;
				break;
		}
		return dragging;
	}

	private boolean isDragArea(int x, int y)
	{
		View panel = getPanel();
		if (panel == null || !isEnabled()) {
			return false;
		}
		if (x >= panel.getLeft() && x < panel.getRight() && y >= panel.getTop() && y < panel.getBottom()) {
			return true;
		}
		View slideButton = findViewById(R.id.slide_button);
		if (slideButton == null || slideButton.getVisibility() != VISIBLE) {
			return false;
		}
		tmpRect.set(0, 0, slideButton.getWidth(), slideButton.getHeight());
		offsetDescendantRectToMyCoords(slideButton, tmpRect);
		return tmpRect.contains(x, y);
	}

	private void startDrag(float y)
	{
		dragging = true;
		dragStartY = y;
		dragStartTop = getPanel().getTop();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void movePanel(int top)
	{
		int range = getPanel().getMeasuredHeight();
		if (range > 0) {
			int closedTop = panelTop(0);
			setSlideOffset((closedTop - Math.max(closedTop - range, Math.min(closedTop, top))) / (float) range);
		}
	}

	private void smoothSlideTo(float to)
	{
		if (getPanel() == null) {
			return;
		}
		if (!settling && slideOffset == to || !ViewCompat.isAttachedToWindow(this) || getHeight() == 0) {
			// Already there, or not shown: nothing to animate.
			stopSettle();
			if (slideOffset != to) {
				setSlideOffset(to);
			}
			updateState();
			return;
		}
		settleFrom = slideOffset;
		settleTo = to;
		settleFrame = 0;
		settleFrames = Math.max(1, Math.round(SETTLE_FRAMES * Math.abs(to - slideOffset)));
		if (!settling) {
			settling = true;
			ViewCompat.postOnAnimation(this, settleRunnable);
		}
	}

	/**
	 * One animation frame of the settle, easing out; the last one reports the new state.
	 */
	private void settleStep()
	{
		if (!settling) {
			return;
		}
		float t = (float) ++settleFrame / settleFrames;
		if (t < 1) {
			t = 1 - (1 - t) * (1 - t);
			setSlideOffset(settleFrom + (settleTo - settleFrom) * t);
			ViewCompat.postOnAnimation(this, settleRunnable);
		} else {
			settling = false;
			setSlideOffset(settleTo);
			updateState();
		}
	}

	private void stopSettle()
	{
		settling = false;
		removeCallbacks(settleRunnable);
	}

	private void setSlideOffset(float offset)
	{
		slideOffset = offset;
		View panel = getPanel();
		panel.offsetTopAndBottom(panelTop(offset) - panel.getTop());
		dimContent(offset);
		if (panelSlideListener != null) {
			panelSlideListener.onPanelSlide(panel, offset);
		}
	}

	private void updateState()
	{
		if (open != slideOffset >= 1) {
			open = !open;
			if (panelSlideListener != null) {
				if (open) {
					panelSlideListener.onPanelOpened(getPanel());
				} else {
					panelSlideListener.onPanelClosed(getPanel());
				}
			}
		}
	}

	/**
	 * Dims the content through a layer drawn with its dimPaint, darker the further the panel is out.
	 */
	private void dimContent(float offset)
	{
		View content = getChildAt(0);
		if (offset > 0) {
			LayoutParams lp = (LayoutParams) content.getLayoutParams();
			int color = (int) ((DIM_COLOR >>> 24) * offset) << 24 | DIM_COLOR & 0xffffff;
			lp.dimPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_OVER));
			if (!contentDimmed) {
				contentDimmed = true;
				content.setLayerType(LAYER_TYPE_HARDWARE, lp.dimPaint);
			}
			IMPL.invalidateChildRegion(this, content);
		} else if (contentDimmed) {
			contentDimmed = false;
			content.setLayerType(LAYER_TYPE_NONE, null);
		}
	}

	private View getPanel()
	{
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	/** Top of the panel at the given offset: below the bottom edge at 0, its full height up at 1. */
	private int panelTop(float offset)
	{
		return getHeight() - getPaddingBottom() - Math.round(offset * getPanel().getMeasuredHeight());
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
	{
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		return p instanceof LayoutParams;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams
	{
		/** Layer paint of the content while it is dimmed. */
		Paint dimPaint = new Paint();

		public LayoutParams(int width, int height)
		{
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source)
		{
			super(source);
		}

		public LayoutParams(Context c, AttributeSet attrs)
		{
			super(c, attrs);
		}
	}
}
