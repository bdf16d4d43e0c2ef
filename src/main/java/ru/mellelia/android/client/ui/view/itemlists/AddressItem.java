/*
 * Wraps an Address as a list item. Its main text is the street with each case-insensitive match of
 * the search text wrapped in <b> tags, and its subtitle is the region. AddressItemView later
 * renders both as HTML.
 */
package ru.mellelia.android.client.ui.view.itemlists;

import android.content.Context;
import android.view.ViewGroup;

import java.util.regex.Pattern;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Address;
import ru.mellelia.android.itemlists.item.SubtitleItem;
import ru.mellelia.android.itemlists.itemview.ItemView;

public class AddressItem extends SubtitleItem
{
	private Address address;

	public AddressItem(Address address, String search)
	{
		// The (?iu) flags make the match case-insensitive across Unicode letters, and $1 puts back
		// the matched text in its own case, so searching "len" in "Lenina" gives "<b>Len</b>ina".
		this.address = address;
		// The search text is matched literally, not as a regular expression
		text = this.address.getStreet().replaceAll("(?iu)(" + Pattern.quote(String.valueOf(search)) + ")", "<b>$1</b>");
		subtitletext = this.address.getRegion();
	}

	@Override
	public ItemView newView(Context context, ViewGroup parent)
	{
		return createCellFromXml(context, R.layout.item_view_address, parent);
	}

	public Address getAddress()
	{
		return address;
	}
}
