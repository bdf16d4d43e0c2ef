/*
 * Builds the about screen from fragment_about: it shows the version text, opens the site string in
 * a browser, starts SupportActivity for help, and routes the registration and activation codes
 * entries to the hosting MainActivity. The host is captured in onAttach and then used by
 * onCreateView and the click handlers, so the fragment works only inside MainActivity. Which
 * entries are shown depends on the stored "cid" preference, and updateButtonVisibility recomputes
 * this once the view exists.
 */
package ru.mellelia.android.client.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.preference.PreferenceManager;
import ru.mellelia.android.client.ui.activity.MainActivity;
import ru.mellelia.android.client.ui.activity.SupportActivity;

public class AboutFragment extends Fragment {

    private MainActivity mActivity;
    private TextView mRegistration;
        private TextView addActivation;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any other host is rejected here, with a message naming the activity, rather than
            // failing later at the first click.
            mActivity = (MainActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MainActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        TextView textView = (TextView) rootView.findViewById(R.id.app_version);
        // The app_version resource is a format pattern, and the version text is substituted into
        // it with String.format.
        textView.setText(String.format(getResources().getString(R.string.app_version), "2.05"));

        mRegistration = (TextView) rootView.findViewById(R.id.registration);
        mRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.updateRegistration();
            }
        });

        // An empty "cid" means no registration is stored, so the registration entry is hidden at
        // once.
        if ("".equals(PreferenceManager.INSTANCE.getString(mActivity, "cid"))) {
            mRegistration.setVisibility(View.GONE);
        }

        addActivation = (TextView) rootView.findViewById(R.id.activation_codes);
        addActivation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.activationCodes();
                }
            });

        // This runs only after both entries are looked up, because it sets visibility on both
        // fields.
        updateButtonVisibility();

        textView = (TextView) rootView.findViewById(R.id.app_site);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_site)));
                startActivity(browserIntent);
            }
        });

        TextView helpTextView = (TextView) rootView.findViewById(R.id.help);
        // The help entry is hidden when the app_license string resource is empty, though its click
        // handler is still attached.
        if ("".equals(getString(R.string.app_license)))
            helpTextView.setVisibility(View.GONE);
        helpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, SupportActivity.class));
            }
        });

        return rootView;
    }

    /**
     * Recomputes visibility from the current "cid": the activation codes entry is set GONE and
     * registration is VISIBLE only for a non-empty cid. onCreateView must run first, since both
     * fields are assigned there.
     */
    public void updateButtonVisibility() {

        String cid = PreferenceManager.INSTANCE.getString(mActivity,"cid");

        addActivation.setVisibility(View.GONE);

        mRegistration.setVisibility(!"".equals(cid) ? View.VISIBLE : View.GONE);
    }
}
