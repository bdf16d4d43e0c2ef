package ru.mellelia.android.wheel.adapters;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Base wheel adapter: keeps the registered DataSetObservers and tells them about data changes.
 */
public abstract class AbstractWheelAdapter implements WheelViewAdapter
{
	private final List<DataSetObserver> datasetObservers = new ArrayList<DataSetObserver>();

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{
		if (observer != null && !datasetObservers.contains(observer))
		{
			datasetObservers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		datasetObservers.remove(observer);
	}

	/**
	 * Tells the observers that the data changed: the wheel redraws its rows.
	 */
	protected void notifyDataChangedEvent()
	{
		for (DataSetObserver observer : new ArrayList<DataSetObserver>(datasetObservers))
		{
			observer.onChanged();
		}
	}

	/**
	 * Tells the observers that the data is no longer valid: the wheel drops its cached rows.
	 */
	protected void notifyDataInvalidatedEvent()
	{
		for (DataSetObserver observer : new ArrayList<DataSetObserver>(datasetObservers))
		{
			observer.onInvalidated();
		}
	}
}
