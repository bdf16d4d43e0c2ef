package ru.mellelia.android.itemlists.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.mellelia.android.itemlists.R;
import ru.mellelia.android.itemlists.item.Item;
import ru.mellelia.android.itemlists.item.SubtitleItem;

/**
 * Row layout root for a SubtitleItem: holds the TextViews with ids text and subtitletext.
 */
public class SubtitleItemView extends LinearLayout implements ItemView {
	protected TextView mTextView;
	protected TextView mSubtitleView;

	public SubtitleItemView(Context context) {
		this(context, null);
	}

	public SubtitleItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Binds the two text views; called once, after inflation.
	 */
	@Override
	public void prepareItemView() {
		mTextView = (TextView) findViewById(R.id.text);
		mSubtitleView = (TextView) findViewById(R.id.subtitletext);
	}

	@Override
	public void setObject(Item object) {
		SubtitleItem item = (SubtitleItem) object;

		mTextView.setText(item.text);
		mSubtitleView.setText(item.subtitletext);
	}
}
