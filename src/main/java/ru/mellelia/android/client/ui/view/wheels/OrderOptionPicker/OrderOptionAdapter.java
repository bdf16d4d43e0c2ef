/*
 * Feeds a list of OrderOption entries to a wheel. Each row is inflated from the given layout
 * resource, or reused when the wheel passes a convertView, and its title and description TextViews
 * are filled from the entry at that position. Positions outside the list give null from getItem
 * and getOption instead of throwing.
 */
package ru.mellelia.android.client.ui.view.wheels.OrderOptionPicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.mellelia.android.client.R;
import ru.mellelia.android.wheel.adapters.AbstractWheelAdapter;

public class OrderOptionAdapter extends AbstractWheelAdapter
{
	private ArrayList<OrderOption> items;
	private LayoutInflater inflater;
	private int itemResource;

	public OrderOptionAdapter(final Context context, int itemResource, final ArrayList<OrderOption> items)
	{
		this.inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		this.itemResource = itemResource;
		this.items = items;
	}

	public Object getOption(int position)
	{
		// Out-of-range positions give null rather than an exception, so callers get null for an
		// empty list.
		return position >= 0 && position < getItemsCount() ? items.get(position).getOption() : null;
	}

	@Override
	public int getItemsCount()
	{
		return items.size();
	}

	@Override
	public View getItem(int position, View convertView, ViewGroup parent)
	{
		if (position >= 0 && position < getItemsCount())
		{
			// A recycled row is reused as is; otherwise a new one is inflated.
			if (convertView == null) convertView = getView(parent);

			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView description = (TextView) convertView.findViewById(R.id.description);

			// The lookup runs on every bind, so a layout missing either id fails here with
			// IllegalArgumentException.
			if (title == null || description == null)
			{
				throw new IllegalArgumentException("Layout resource must contain the field \"title\" and \"description\"");
			}

			OrderOption option = items.get(position);
			title.setText(option.getTitle());
			description.setText(option.getDescription());

			return convertView;
		}
		return null;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = getView(parent);
		}

		return convertView;
	}

	public OrderOption getItem(int position)
	{
		return position >= 0 && position < getItemsCount() ? items.get(position) : null;
	}

	private View getView(ViewGroup parent)
	{
		// attachToRoot false: parent only supplies layout params, and the wheel adds the returned
		// view itself.
		return inflater.inflate(itemResource, parent, false);
	}
}
