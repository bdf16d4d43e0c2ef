/*
 * Shows four links read from string resources, each opening its URL in a browser when tapped and
 * hidden when its resource is empty.
 */
package ru.mellelia.android.client.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.mellelia.android.client.R;

public class SupportActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);
		initView((TextView) findViewById(R.id.tariffs), R.string.app_tariffs);
		initView((TextView) findViewById(R.id.support), R.string.app_support);
		initView((TextView) findViewById(R.id.app_politics), R.string.app_politic);
		initView((TextView) findViewById(R.id.app_license), R.string.app_license);
	}

	/**
	 * The URL is read once when the view is set up and captured by the click listener, so a later
	 * resource lookup does not change the target.
	 */
	private void initView(TextView textView, int stringId) {
		final String url = getResources().getString(stringId);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
		// An empty string resource hides the row, so a build can leave a link out without changing
		// the layout.
		textView.setVisibility("".equals(url) ? View.GONE : View.VISIBLE);
	}

}
