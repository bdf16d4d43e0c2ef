package ru.mellelia.android.client.ui.view.slidingpanels;

import android.support.v4.view.ViewCompat;
import android.view.View;

class SlidingPanelLayoutImplBase implements SlidingPanelLayoutImpl
{
	@Override
	public void invalidateChildRegion(SlidingUpPanelLayout parent, View child)
	{
		// The parent redraws the child's area, drawing the child's layer with its changed dimPaint.
		ViewCompat.postInvalidateOnAnimation(parent, child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
	}
}
