/*
 * Collects the user's name and phone, checks them in nextStep and registers them through
 * ApiHelper. Once the server replies with a cid, it advances to the next step. Both values are
 * saved to PreferenceManager on pause and restored on resume, and the Next button is enabled only
 * while both fields hold text.
 */
package ru.mellelia.android.client.ui.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.callback.ApiCallback;
import ru.mellelia.android.client.api.helper.ApiHelper;
import ru.mellelia.android.client.api.preference.PreferenceManager;
import ru.mellelia.android.client.text.PhoneNumberTextWatcher;
import ru.mellelia.android.client.text.SimpleTextWatcher;
import ru.mellelia.android.client.text.TextWatcherCallback;
import ru.mellelia.android.client.ui.fragments.base.ApiRequestFragment;

public class RegisterFragment extends ApiRequestFragment {

    private EditText userName;
    private EditText userPhone;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_register;
    }

    @Override
    protected void nextStep()
    {
        String name = userName.getText().toString().trim();
        // The name is trimmed first, so a name made only of spaces is rejected.
        if ("".equals(name)) {
            Toast.makeText(mContext, "Укажите ваше имя", Toast.LENGTH_LONG).show();
            return;
        }

        // Every non-digit is stripped before the length check. For example, "+7 (900) 000-00-00"
        // becomes "79000000000", which has 11 digits and is sent as "+79000000000"; 10 or 12
        // digits are rejected.
        String phone = userPhone.getText().toString().replaceAll("\\D", "").trim();
        if (phone.length() != 11) {
            Toast.makeText(mContext, "Укажите корректный номер телефона", Toast.LENGTH_LONG).show();
        }
        else {
            phone = "+" + phone;
            postNameAndPhone(name, phone);
        }
    }

    private void postNameAndPhone(String name, String phone) {
        // Stored before the request, so the normalized values are kept even if registration fails.
        PreferenceManager.INSTANCE.putString(mContext, "name", name);
        PreferenceManager.INSTANCE.putString(mContext, "phone", phone);
        ApiHelper.getInstance().register(mContext, name, phone, new ApiCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // On success the values are stored again together with the server's cid. If
                    // "cid" or "code" is missing, getString throws, and the error toast is shown
                    // instead of advancing.
                    PreferenceManager.INSTANCE.putString(mContext, "name", name);
                    PreferenceManager.INSTANCE.putString(mContext, "phone", phone);
                    PreferenceManager.INSTANCE.putString(mContext, "cid_on_register", response.getString("cid"));
                    // A "pause" code, compared ignoring case, only adds a notice; the flow still
                    // advances.
                    if (response.getString("code").equalsIgnoreCase("pause")) {
                        Toast.makeText(mContext, getString(R.string.registration_pause), Toast.LENGTH_LONG).show();
                    }
                    mListener.viewNextFragment();
                } catch (JSONException e) {
                    Toast.makeText(mContext, getString(R.string.send_api_data_error), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, String message) {
                // The message from the failed call is shown as is, and the user stays on this
                // step.
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void initView(View v)
    {
        super.initView(v);

        userName = (EditText) v.findViewById(R.id.user_name);
        userName.addTextChangedListener(new SimpleTextWatcher(new TextWatcherCallback() {
            @Override
            public void onTextChanged() {
                setButtonNextEnabled();
            }
        }));

        userPhone = (EditText) v.findViewById(R.id.user_phone);
        userPhone.addTextChangedListener(new PhoneNumberTextWatcher(new TextWatcherCallback() {
            @Override
            public void onTextChanged() {
                setButtonNextEnabled();
            }
        }, userPhone));
        // Clears the stored "cid" entry each time the view is built; the registration reply is
        // saved under "cid_on_register" instead.
        PreferenceManager.INSTANCE.clear(mContext, "cid");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores before updating the button, so its state matches the restored text.
        restoreState();
        setButtonNextEnabled();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the raw field text, so the stored phone is replaced by whatever is typed,
        // formatting included.
        saveState();
    }

    private void saveState() {
        PreferenceManager.INSTANCE.putString(mContext, "name", userName.getText().toString().trim());
        PreferenceManager.INSTANCE.putString(mContext, "phone", userPhone.getText().toString().trim());
    }

    private void restoreState() {
        userName.setText(PreferenceManager.INSTANCE.getString(mContext, "name"));
        String phone = PreferenceManager.INSTANCE.getString(mContext, "phone");
        // Any stored phone other than an empty string is shown as is; an empty one is replaced by
        // the country-code prefix from resources.
        if (!"".equals(phone)) {
            userPhone.setText(phone);
        }
        else {
            userPhone.setText(mContext.getString(R.string.russian_country_code));
        }
    }

    private void setButtonNextEnabled() {
        // Only checks that both fields are non-empty; the 11-digit rule is applied in nextStep.
        // Because restoreState can prefill the country code, the phone field is often already
        // non-empty.
        nextButton.setEnabled(userName.getText().length() > 0 && userPhone.getText().length() > 0);
    }
}
