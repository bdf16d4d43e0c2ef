package ru.mellelia.android.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel items adapter interface.
 */
public interface WheelViewAdapter
{
	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
    public int getItemsCount();
    
    /**
     * Get a View that displays an empty item
     * 
     * @param convertView the old view to reuse if possible. Note: You should check that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display the correct data, this method can create a new view.
     * @param parent the parent that this view will eventually be attached to
     * @return the View of the empty item.
     */
    public View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * Get a View that displays the data at the specified position in the data set. You can either create a View manually or inflate it from an XML layout file.
     * 
     * @param index the position of the item within the adapter's data set of the item whose view we want.
     * @param convertView the old view to reuse if possible. Note: You should check that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display the correct data, this method can create a new view.
     * @param parent the parent that this view will eventually be attached to     * @return the View corresponding to the data at the specified position.
     */
    public View getItem(int index, View convertView, ViewGroup parent);

    /**
     * Register an observer that is called when changes happen to the data used by this adapter. You must subsequently call unregisterDataSetObserver to remove this observer.
     */
    public void registerDataSetObserver(DataSetObserver observer);
    
    /**
     * Unregister an observer that has previously been registered with this adapter via registerDataSetObserver.
     */
    public void unregisterDataSetObserver( DataSetObserver observer );
}
