/*
 * Abstracts how a child of a SlidingUpPanelLayout has its drawn region invalidated.
 */
package ru.mellelia.android.client.ui.view.slidingpanels;

import android.view.View;

interface SlidingPanelLayoutImpl
{
	public void invalidateChildRegion(SlidingUpPanelLayout parent, View child);
}
