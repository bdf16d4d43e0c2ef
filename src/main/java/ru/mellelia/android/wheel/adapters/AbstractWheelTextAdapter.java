package ru.mellelia.android.wheel.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose rows show a text from {@link #getItemText(int)}. A row is the layout
 * itemResource (or a plain TextView made in code when it is not given); the text goes into the
 * view with id itemTextResource, or into the row itself when that id is 0 and the row is a TextView.
 */
public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter
{
	/** Item resource meaning "make a plain TextView in code" */
	public static final int TEXT_VIEW_ITEM_RESOURCE = -1;
	/** No resource: for the text view it means the row itself */
	protected static final int NO_RESOURCE = 0;

	private static final int DEFAULT_TEXT_COLOR = 0xFF101010;
	private static final int DEFAULT_TEXT_SIZE = 24; // sp
	private static final int DEFAULT_PADDING = 8; // dp

	protected Context context;
	protected LayoutInflater inflater;

	protected int itemResource;
	protected int itemTextResource;

	protected AbstractWheelTextAdapter(Context context)
	{
		this(context, TEXT_VIEW_ITEM_RESOURCE, NO_RESOURCE);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource)
	{
		this.context = context;
		this.itemResource = itemResource;
		this.itemTextResource = itemTextResource;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItemResource(int itemResource)
	{
		this.itemResource = itemResource;
	}

	public void setItemTextResource(int itemTextResource)
	{
		this.itemTextResource = itemTextResource;
	}

	/**
	 * Text of the row at index, always within 0..getItemsCount()-1.
	 */
	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent)
	{
		if (index < 0 || index >= getItemsCount()) return null;

		if (convertView == null) convertView = newRow(parent);
		CharSequence text = getItemText(index);
		getTextView(convertView).setText(text != null ? text : "");
		return convertView;
	}

	/**
	 * Padding row of the same layout, with an empty text.
	 */
	@Override
	public View getEmptyItem(View convertView, ViewGroup parent)
	{
		if (convertView == null) convertView = newRow(parent);
		getTextView(convertView).setText("");
		return convertView;
	}

	private View newRow(ViewGroup parent)
	{
		if (itemResource > 0)
		{
			// Not attached: the wheel places the row itself.
			return inflater.inflate(itemResource, parent, false);
		}
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (DEFAULT_PADDING * density);
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(DEFAULT_TEXT_COLOR);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
		view.setSingleLine(true);
		view.setPadding(padding, padding, padding, padding);
		// A TextView without layout params fails in setText once it has been laid out.
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}

	private TextView getTextView(View row)
	{
		// findViewById gives the row itself when the row carries that id.
		View view = itemTextResource != NO_RESOURCE ? row.findViewById(itemTextResource) : row;
		if (view instanceof TextView) return (TextView) view;

		throw new IllegalStateException("Wheel item must be a TextView or contain the TextView with id " + itemTextResource);
	}
}
