/*
 * Declares two operations for a view: receiving an Item and preparing itself.
 */
package ru.mellelia.android.itemlists.itemview;

import ru.mellelia.android.itemlists.item.Item;

public interface ItemView {
	public void setObject(Item item);
	public void prepareItemView();
}
