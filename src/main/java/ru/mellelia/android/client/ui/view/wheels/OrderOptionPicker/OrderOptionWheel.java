/*
 * A ClientWheel holding one WheelView of order options, inflated from a layout by each
 * constructor. setAdapter plugs an OrderOptionAdapter into that wheel, and getOption reads the
 * option at the wheel's current index through it, so setAdapter must be called before getOption.
 * Clicking an item selects it and then forwards the click to the listener from setClickedListener,
 * if one is set. The separator band that ClientWheel draws is sized from this wheel's item height.
 */
package ru.mellelia.android.client.ui.view.wheels.OrderOptionPicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.ui.view.wheels.ClientWheel;
import ru.mellelia.android.wheel.WheelView;
import ru.mellelia.android.wheel.listeners.OnWheelClickedListener;

public class OrderOptionWheel extends ClientWheel
{
	private WheelView optionWheel;
	private OrderOptionAdapter optionAdapter;
	/**
	 * Outer click listener; while null, clicks only move the wheel.
	 */
	private OnWheelClickedListener clickedListener;

	public OrderOptionWheel(Context context)
	{
		super(context);
		initView();
	}

	public OrderOptionWheel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public OrderOptionWheel(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}

	public OrderOptionWheel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initView();
	}

	public void setAdapter(OrderOptionAdapter adapter)
	{
		optionAdapter = adapter;
		optionWheel.setViewAdapter(adapter);
		invalidate();
	}

	public void setClickedListener(OnWheelClickedListener clickedListener)
	{
		this.clickedListener = clickedListener;
	}

	public Object getOption()
	{
		// Null when the current index is outside the adapter's list; throws NullPointerException
		// if no adapter has been set.
		return optionAdapter.getOption(getCurrentItem());
	}

	public int getCurrentItem()
	{
		return optionWheel.getCurrentItem();
	}

	public void setCurrentItem(int index)
	{
		optionWheel.setCurrentItem(index, false);
	}

	@Override
	protected int getItemHeight()
	{
		return optionWheel.getItemHeight();
	}

	private void initView()
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true adds the inflated children to this layout, which is why findViewById
		// on this view finds the wheel right after.
		inflater.inflate(R.layout.view_order_options_wheel, this, true);

		optionWheel = (WheelView) findViewById(R.id.option);

		optionWheel.addClickingListener(new OnWheelClickedListener()
		{
			@Override
			public void onItemClicked(WheelView wheel, int itemIndex)
			{
				// Selects the clicked item first, then notifies the outer listener.
				optionWheel.setCurrentItem(itemIndex);

				if (clickedListener != null)
				{
					clickedListener.onItemClicked(wheel, itemIndex);
				}
			}
		});
	}
}
