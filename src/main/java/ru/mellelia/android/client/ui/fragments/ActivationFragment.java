/*
 * Shows the activation step: the saved name and phone are filled in for display, and the user
 * enters the code, typed or handed to the field's SMS receiver while the screen is resumed. Next
 * sends the code with the cid saved under "cid_on_register". On success that cid is copied to
 * "cid", an activation metric is reported and the listener moves on. Tapping the name or phone
 * field sends Events.onBack, returning to the earlier step instead of editing here.
 */
package ru.mellelia.android.client.ui.fragments;

import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.callback.ApiCallback;
import ru.mellelia.android.client.api.helper.ApiHelper;
import ru.mellelia.android.client.api.preference.PreferenceManager;
import ru.mellelia.android.client.api.receivers.SMSReceiver;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.metrica.Metric;
import ru.mellelia.android.client.metrica.MetricEvents;
import ru.mellelia.android.client.text.PhoneNumberTextWatcher;
import ru.mellelia.android.client.text.SimpleTextWatcher;
import ru.mellelia.android.client.text.TextWatcherCallback;
import ru.mellelia.android.client.ui.fragments.base.ApiRequestFragment;

public class ActivationFragment extends ApiRequestFragment {

    private EditText nameView;
    private EditText phoneView;
    private EditText codeView;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mListener.viewNextFragment(Events.onBack);
        }
    };

    /**
     * Action of the platform broadcast for an incoming SMS, used to build the receiver's filter in
     * onResume.
     */
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private SMSReceiver incomingSms;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_activation;
    }

    @Override
    protected void nextStep() {
        postActivationCode();
    }

    private void postActivationCode() {
        String code = codeView.getText().toString();
        // Codes shorter than four characters are refused with a toast and nothing is sent,
        // matching the length > 3 bound in setButtonNextEnabled.
        if (code.length() < 4) {
            Toast.makeText(mContext, "Укажите код активации", Toast.LENGTH_LONG).show();
        } else {
            // The cid is final so the callback can store it, and it becomes the active "cid" only
            // after the server accepts the code.
            final String cid = PreferenceManager.INSTANCE.getString(mContext, "cid_on_register");

            ApiHelper.getInstance().sendCode(mContext, cid, code, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    PreferenceManager.INSTANCE.putString(mContext, "cid", cid);
                    Metric.reportEvent(MetricEvents.ACTIVATION_APP);
                    // A user who has left this screen meanwhile stays where they are.
                    if (mListener != null) {
                        mListener.viewNextFragment();
                    }
                }

                @Override
                public void onFailure(int statusCode, Throwable ex, String message) {
                    // On failure nothing is stored, so "cid" keeps its previous value and the user
                    // can send again.
                    Toast.makeText(mContext, mContext.getString(R.string.send_api_data_error), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);

        nameView = (EditText) rootView.findViewById(R.id.edit_user_name);
        nameView.setOnClickListener(onClickListener);

        phoneView = (EditText) rootView.findViewById(R.id.edit_user_phone);
        phoneView.addTextChangedListener(new PhoneNumberTextWatcher(null, phoneView));
        phoneView.setOnClickListener(onClickListener);

        codeView = (EditText) rootView.findViewById(R.id.activation_code);
        codeView.addTextChangedListener(new SimpleTextWatcher(new TextWatcherCallback() {
            @Override
            public void onTextChanged() {
                // Re-evaluated on every edit of the code field, so the button follows the current
                // code length.
                setButtonNextEnabled();
            }
        }));

        // initPage runs after all three fields are looked up, since setButtonNextEnabled reads
        // codeView.
        initPage();
        // The receiver is created once per view and given the code field. onResume registers it
        // with the context and onPause unregisters it, so it listens only while the screen is in
        // front.
        incomingSms = new SMSReceiver();
        incomingSms.setViewSmsMessage(codeView);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(SMS_RECEIVED);
        // A high priority places this receiver early among the ordered receivers of the SMS
        // broadcast.
        intentFilter.setPriority(1000);
        mContext.registerReceiver(incomingSms, intentFilter);
        // Resyncs the button with whatever code the field holds when the screen returns.
        setButtonNextEnabled();
    }

    @Override
    public void onPause() {
        super.onPause();

        mContext.unregisterReceiver(incomingSms);

    }

    private void setButtonNextEnabled() {
        nextButton.setEnabled(codeView.getText().length() > 3);
    }

    private void initPage() {
        nameView.setText(PreferenceManager.INSTANCE.getString(mContext, "name"));
        phoneView.setText(PreferenceManager.INSTANCE.getString(mContext, "phone"));
        setButtonNextEnabled();
    }
}
