package ru.mellelia.android.wheel;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import ru.mellelia.android.wheel.adapters.WheelViewAdapter;
import ru.mellelia.android.wheel.listeners.OnWheelChangedListener;
import ru.mellelia.android.wheel.listeners.OnWheelClickedListener;
import ru.mellelia.android.wheel.listeners.OnWheelScrollListener;

/**
 * Колесо выбора: the adapter's rows stacked vertically with the current row in the middle.
 * A drag or a fling scrolls it and it always settles on a row; a tap reports the tapped row.
 * Every animation runs through a Handler on the main looper.
 */
public class WheelView extends View
{
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final int DEFAULT_ITEM_HEIGHT = 40; // dp, for rows that measure to nothing
	private static final int SCROLL_DURATION = 400;
	private static final int JUSTIFY_DURATION = 200;
	private static final int FRAME_DELAY = 16;

	private WheelViewAdapter viewAdapter;
	private int currentItem;
	private boolean isCyclic;
	private int itemHeight, itemWidth; // cached row size, 0 when not measured yet

	// Pixel shift of the current row from the centre; positive is downwards, always within one row
	private int scrollingOffset;
	private boolean isScrollingPerformed;
	private int lastScrollY;
	private float dragRemainder;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Scroller scroller;
	private GestureDetector gestureDetector;

	// Rows are drawn by hand; the layout is only the parent handed to the adapter
	private LinearLayout itemsParent;
	private final List<View> itemViews = new ArrayList<View>(), emptyViews = new ArrayList<View>();
	private int usedItems, usedEmpty;

	private Drawable drawableTop, drawableBottom, shadowTop, shadowBottom, arrow;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	private final Runnable animationStep = new Runnable()
	{
		@Override
		public void run()
		{
			scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) doScroll(delta);

			handler.removeCallbacks(this);
			if (scroller.isFinished())
			{
				handler.removeCallbacks(animationEnd);
				justify();
			}
			else handler.postDelayed(this, FRAME_DELAY);
		}
	};

	// Last step, queued up front at the end time of the animation.
	private final Runnable animationEnd = new Runnable()
	{
		@Override
		public void run()
		{
			animationStep.run();
		}
	};

	private final DataSetObserver dataObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			clampCurrentItem();
			invalidateWheel(false);
		}

		@Override
		public void onInvalidated()
		{
			clampCurrentItem();
			invalidateWheel(true);
		}
	};

	public WheelView(Context context)
	{
		super(context);
		init(null, 0);
	}

	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	public void setViewAdapter(WheelViewAdapter adapter)
	{
		if (viewAdapter != null) viewAdapter.unregisterDataSetObserver(dataObserver);
		viewAdapter = adapter;
		if (viewAdapter != null) viewAdapter.registerDataSetObserver(dataObserver);

		resetScroll();
		clampCurrentItem();
		invalidateWheel(true);
	}

	public WheelViewAdapter getViewAdapter()
	{
		return viewAdapter;
	}

	public int getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * Jumps to the row at once, without animation.
	 */
	public void setCurrentItem(int index)
	{
		setCurrentItem(index, false);
	}

	/**
	 * Makes the row current; an index outside the adapter is ignored. Without animation the change
	 * is done before this returns; with it the wheel scrolls the shortest way.
	 */
	public void setCurrentItem(int index, boolean animated)
	{
		int count = getItemsCount();
		if (index < 0 || index >= count) return;

		if (animated)
		{
			int items = index - currentItem;
			if (isCyclic && Math.abs(items) > count / 2) items += items > 0 ? -count : count;
			if (items != 0 || scrollingOffset != 0) scroll(items, SCROLL_DURATION);
		}
		else
		{
			resetScroll();
			changeCurrentItem(index);
		}
	}

	/**
	 * Animates the wheel by that many rows (positive: towards higher indexes) over time ms.
	 * It ends with onScrollingFinished, the current item being final by then.
	 */
	public void scroll(int items, int time)
	{
		if (getItemsCount() == 0) return;

		stopAnimation();
		startScrolling();
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, -items * getItemHeight() - scrollingOffset, Math.max(time, 0));
		startAnimation();
	}

	/**
	 * Height of one row in pixels: the measured height of the adapter's row.
	 */
	public int getItemHeight()
	{
		if (itemHeight == 0 && getItemsCount() > 0)
		{
			usedItems = usedEmpty = 0;
			View row = getRow(currentItem);
			if (row != null)
			{
				ViewGroup.LayoutParams params = row.getLayoutParams();
				row.measure(getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					params != null && params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				itemHeight = row.getMeasuredHeight();
				itemWidth = row.getMeasuredWidth();
			}
			if (itemHeight <= 0) itemHeight = defaultItemHeight();
		}
		return itemHeight > 0 ? itemHeight : defaultItemHeight();
	}

	public void setCyclic(boolean isCyclic)
	{
		this.isCyclic = isCyclic;
		invalidate();
	}

	/**
	 * Redraws the rows; with clearCaches the cached row views and the row size are dropped too.
	 */
	public void invalidateWheel(boolean clearCaches)
	{
		if (clearCaches)
		{
			itemViews.clear();
			emptyViews.clear();
			itemHeight = itemWidth = 0;
			requestLayout();
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener)
	{
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener)
	{
		scrollingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener)
	{
		clickingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height = getItemHeight() * DEFAULT_VISIBLE_ITEMS;
		setMeasuredDimension(resolveSize(Math.max(itemWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
			resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Rows may wrap differently at the new width.
		if (w != oldw) itemHeight = 0;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		final int width = getWidth(), height = getHeight(), rowHeight = getItemHeight();
		final int centerTop = height / 2 - rowHeight / 2;

		if (getItemsCount() > 0 && height > 0)
		{
			usedItems = usedEmpty = 0;
			int rows = height / 2 / rowHeight + 2;
			for (int i = -rows; i <= rows; i++)
			{
				View row = getRow(currentItem + i);
				if (row == null) continue;
				row.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
				row.layout(0, 0, width, rowHeight);
				canvas.save();
				canvas.translate(0, centerTop + scrollingOffset + i * rowHeight);
				row.draw(canvas);
				canvas.restore();
			}
		}

		drawDrawable(canvas, shadowTop, 0, 0, width, centerTop);
		drawDrawable(canvas, shadowBottom, 0, centerTop + rowHeight, width, height);
		if (drawableTop != null)
		{
			drawDrawable(canvas, drawableTop, 0, centerTop, width, centerTop + intrinsic(drawableTop.getIntrinsicHeight(), 2));
		}
		if (drawableBottom != null)
		{
			drawDrawable(canvas, drawableBottom, 0, centerTop + rowHeight - intrinsic(drawableBottom.getIntrinsicHeight(), 2), width, centerTop + rowHeight);
		}
		if (arrow != null)
		{
			// Marker at the right edge of the centred row
			int w = intrinsic(arrow.getIntrinsicWidth(), rowHeight / 2), h = intrinsic(arrow.getIntrinsicHeight(), rowHeight / 2);
			drawDrawable(canvas, arrow, width - w, height / 2 - h / 2, width, height / 2 - h / 2 + h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled() || getItemsCount() == 0) return false;

		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN && getParent() != null)
		{
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		gestureDetector.onTouchEvent(event);

		// A fling keeps the scroller running and settles by itself.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished())
		{
			justify();
		}
		return true;
	}

	private void init(AttributeSet attrs, int defStyle)
	{
		Context context = getContext();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WheelView, defStyle, 0);
		drawableTop = a.getDrawable(R.styleable.WheelView_drawableTop);
		drawableBottom = a.getDrawable(R.styleable.WheelView_drawableBottom);
		shadowTop = a.getDrawable(R.styleable.WheelView_shadowTop);
		shadowBottom = a.getDrawable(R.styleable.WheelView_shadowBottom);
		a.recycle();
		try
		{
			arrow = getResources().getDrawable(R.drawable.wheel_arrow);
		}
		catch (Resources.NotFoundException e)
		{
			arrow = null;
		}

		itemsParent = new LinearLayout(context);
		itemsParent.setOrientation(LinearLayout.VERTICAL);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// A touch stops the running animation; the wheel settles when the finger is lifted.
				stopAnimation();
				dragRemainder = 0;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				startScrolling();
				dragRemainder -= distanceY;
				int delta = (int) dragRemainder;
				dragRemainder -= delta;
				doScroll(delta);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				startScrolling();
				lastScrollY = 0;
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				// The fling stops exactly on the nearest row to where it would end.
				int rowHeight = getItemHeight();
				int end = Math.round((float) (scrollingOffset + scroller.getFinalY()) / rowHeight) * rowHeight;
				scroller.setFinalY(end - scrollingOffset);
				startAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				int rowHeight = getItemHeight(), count = getItemsCount();
				float fromCenter = e.getY() - getHeight() / 2 - scrollingOffset;
				int index = currentItem + (int) Math.floor((fromCenter + rowHeight / 2f) / rowHeight);
				if (isCyclic) index = wrap(index, count);
				if (index >= 0 && index < count)
				{
					for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners))
					{
						listener.onItemClicked(WheelView.this, index);
					}
				}
				return true;
			}
		}, handler);
		// Each tap is a click: no long press and no double tap to swallow it.
		gestureDetector.setIsLongpressEnabled(false);
		gestureDetector.setOnDoubleTapListener(null);
	}

	/**
	 * Moves the rows by delta pixels, changing the current item as whole rows pass the centre.
	 * A wheel that is not cyclic stops at its first and last rows.
	 */
	private void doScroll(int delta)
	{
		int count = getItemsCount();
		if (count == 0) return;

		int rowHeight = getItemHeight();
		scrollingOffset += delta;
		int items = scrollingOffset / rowHeight;
		int position = currentItem - items;
		int offset = scrollingOffset - items * rowHeight;

		if (isCyclic)
		{
			position = wrap(position, count);
		}
		else if (position < 0 || position == 0 && offset > 0 || position > count - 1 || position == count - 1 && offset < 0)
		{
			position = position <= 0 ? 0 : count - 1;
			offset = 0;
			scroller.forceFinished(true);
		}

		scrollingOffset = offset;
		changeCurrentItem(position);
		invalidate();
	}

	/**
	 * Brings the nearest row to the centre, or ends the scrolling when it is there.
	 */
	private void justify()
	{
		int rowHeight = getItemHeight();
		int target = scrollingOffset > rowHeight / 2 ? rowHeight : scrollingOffset < -rowHeight / 2 ? -rowHeight : 0;
		if (target == scrollingOffset)
		{
			finishScrolling();
			return;
		}
		startScrolling();
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, target - scrollingOffset, JUSTIFY_DURATION);
		startAnimation();
	}

	private void startScrolling()
	{
		if (!isScrollingPerformed)
		{
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners))
			{
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling()
	{
		if (isScrollingPerformed)
		{
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners))
			{
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/**
	 * Runs the scroller in frames on the main looper; the last step is also queued at the end time,
	 * so that looper idling up to the last queued task completes the animation.
	 */
	private void startAnimation()
	{
		handler.removeCallbacks(animationStep);
		handler.removeCallbacks(animationEnd);
		handler.postDelayed(animationStep, FRAME_DELAY);
		handler.postDelayed(animationEnd, scroller.getDuration());
	}

	private void stopAnimation()
	{
		handler.removeCallbacks(animationStep);
		handler.removeCallbacks(animationEnd);
		scroller.forceFinished(true);
	}

	/**
	 * Stops any animation, puts the current row back in the centre and ends the scrolling.
	 */
	private void resetScroll()
	{
		stopAnimation();
		scrollingOffset = 0;
		finishScrolling();
	}

	private void changeCurrentItem(int index)
	{
		if (index == currentItem) return;

		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners))
		{
			listener.onChanged(this, old, index);
		}
		invalidate();
	}

	private void clampCurrentItem()
	{
		int last = Math.max(getItemsCount() - 1, 0);
		if (currentItem > last) changeCurrentItem(last);
	}

	private int getItemsCount()
	{
		return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
	}

	/**
	 * Row for a wheel position, reusing the cached views in the order they are asked for; positions
	 * outside the adapter (on a wheel that is not cyclic) get the adapter's empty row.
	 */
	private View getRow(int position)
	{
		int count = getItemsCount();
		if (isCyclic && count > 0) position = wrap(position, count);
		boolean isItem = position >= 0 && position < count;
		List<View> cache = isItem ? itemViews : emptyViews;
		int slot = isItem ? usedItems++ : usedEmpty++;

		View old = slot < cache.size() ? cache.get(slot) : null;
		View row = isItem ? viewAdapter.getItem(position, old, itemsParent) : viewAdapter.getEmptyItem(old, itemsParent);
		if (row == null) return null;

		// TextView.setText on a laid out row reads its layout params.
		if (row.getLayoutParams() == null)
		{
			row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (slot < cache.size()) cache.set(slot, row);
		else cache.add(row);
		return row;
	}

	private int defaultItemHeight()
	{
		return (int) (DEFAULT_ITEM_HEIGHT * getResources().getDisplayMetrics().density);
	}

	private static int wrap(int index, int count)
	{
		return (index % count + count) % count;
	}

	private static int intrinsic(int size, int fallback)
	{
		return size > 0 ? size : fallback;
	}

	private static void drawDrawable(Canvas canvas, Drawable drawable, int left, int top, int right, int bottom)
	{
		if (drawable != null && bottom > top)
		{
			drawable.setBounds(left, top, right, bottom);
			drawable.draw(canvas);
		}
	}
}
