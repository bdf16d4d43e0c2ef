package ru.mellelia.android.itemlists.item;

import android.content.Context;
import android.view.ViewGroup;

import ru.mellelia.android.itemlists.R;
import ru.mellelia.android.itemlists.itemview.ItemView;

/**
 * Item with a title line and a subtitle line below it.
 */
public class SubtitleItem extends Item {
	public String text;
	public String subtitletext;

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.subtitle_item_view, parent);
	}
}
