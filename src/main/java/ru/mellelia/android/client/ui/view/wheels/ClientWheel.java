/*
 * Base LinearLayout for wheel pickers that frames the centered row with two separator strips.
 * Subclasses supply the row height through getItemHeight. onDraw centers a band of that height in
 * the view and draws a strip at its top and bottom edges. Each constructor calls init, which
 * enables drawing and loads the separator drawable.
 */
package ru.mellelia.android.client.ui.view.wheels;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.mellelia.android.client.R;

public abstract class ClientWheel extends LinearLayout
{
	private static final int[] SHADOWS_COLORS = new int[] { 0x00000000, 0x33000000, 0x00000000 };
	private static final int SEPARATOR_HEIGHT = 4;

	private Drawable separator;

	public ClientWheel(Context context)
	{
		super(context);
		init();
	}

	public ClientWheel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ClientWheel(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ClientWheel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		final int width = getWidth(), height = getHeight();
		// Example: in a 300-pixel-tall view with 60-pixel rows, the band runs from 120 to 180, and
		// the strips cover 120–124 and 176–180.
		final int centerOffset = (height / 2), halfHeight = getItemHeight() / 2;
		final int top = centerOffset - halfHeight;
		final int bottom = centerOffset + halfHeight;

		separator.setBounds(0, top, width, top + SEPARATOR_HEIGHT);
		separator.draw(canvas);
		separator.setBounds(0, bottom - SEPARATOR_HEIGHT, width, bottom);
		separator.draw(canvas);
	}

	protected abstract int getItemHeight();

	private void init()
	{
		// ViewGroups skip onDraw by default; clearing the flag lets the separators be painted.
		setWillNotDraw(false);
		separator = getResources().getDrawable(R.drawable.separator);
		GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, SHADOWS_COLORS);
	}
}
