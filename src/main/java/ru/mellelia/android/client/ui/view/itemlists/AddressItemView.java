/*
 * Binds a SubtitleItem to the view's two text fields, parsing both strings as HTML.
 */
package ru.mellelia.android.client.ui.view.itemlists;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import ru.mellelia.android.itemlists.item.Item;
import ru.mellelia.android.itemlists.item.SubtitleItem;
import ru.mellelia.android.itemlists.itemview.SubtitleItemView;

public class AddressItemView extends SubtitleItemView
{
	public AddressItemView(Context context)
	{
		this(context, null);
	}
	
	public AddressItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public void setObject(Item object)
	{
		// The cast assumes each bound item is a SubtitleItem; any other Item type throws
		// ClassCastException.
		SubtitleItem item = (SubtitleItem) object;
		
		// Html.fromHtml makes the <b> tags AddressItem adds around search matches show as bold.
		mTextView.setText(Html.fromHtml(item.text));
		mSubtitleView.setText(Html.fromHtml(item.subtitletext));
	}
}
