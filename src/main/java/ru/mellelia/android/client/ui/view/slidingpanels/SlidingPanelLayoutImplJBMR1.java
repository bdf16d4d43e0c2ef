/*
 * Invalidates a panel child by giving it, through ViewCompat, the dim paint stored in its layout
 * params as its layer paint.
 */
package ru.mellelia.android.client.ui.view.slidingpanels;

import android.support.v4.view.ViewCompat;
import android.view.View;

class SlidingPanelLayoutImplJBMR1 extends SlidingPanelLayoutImplBase
{
	@Override
	public void invalidateChildRegion(SlidingUpPanelLayout parent, View child)
	{
		// The cast assumes the child's params are SlidingUpPanelLayout.LayoutParams.
		ViewCompat.setLayerPaint(child, ((SlidingUpPanelLayout.LayoutParams) child.getLayoutParams()).dimPaint);
	}
}
