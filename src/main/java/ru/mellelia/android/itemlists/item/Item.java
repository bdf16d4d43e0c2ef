package ru.mellelia.android.itemlists.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.mellelia.android.itemlists.itemview.ItemView;

/**
 * One row of an item list. The item knows which view shows it; ItemAdapter asks for that view
 * through newView and fills it with ItemView.setObject.
 */
public abstract class Item {

	/**
	 * Creates a new, empty view for this kind of item.
	 */
	public abstract ItemView newView(Context context, ViewGroup parent);

	/**
	 * Inflates the layout (its root must implement ItemView) without attaching it to the parent,
	 * then lets the view bind its children.
	 */
	protected ItemView createCellFromXml(Context context, int layout, ViewGroup parent) {
		ItemView view = (ItemView) LayoutInflater.from(context).inflate(layout, parent, false);
		view.prepareItemView();
		return view;
	}
}
