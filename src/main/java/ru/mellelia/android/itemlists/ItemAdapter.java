package ru.mellelia.android.itemlists;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import ru.mellelia.android.itemlists.item.Item;
import ru.mellelia.android.itemlists.itemview.ItemView;

/**
 * List adapter over Items. Each row view is made by its item (Item.newView) and filled with
 * ItemView.setObject. The list is used as is, so remove and sort change the caller's list.
 */
public class ItemAdapter extends ArrayAdapter<Item> {

	public ItemAdapter(Context context, ArrayList<Item> items) {
		super(context, 0, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = getItem(position);
		// A recycled row is reused only when it was made for the same kind of item; the tag holds
		// that item class.
		View view = convertView;
		if (view == null || view.getTag() != item.getClass()) {
			view = (View) item.newView(getContext(), parent);
			view.setTag(item.getClass());
		}
		((ItemView) view).setObject(item);
		return view;
	}
}
