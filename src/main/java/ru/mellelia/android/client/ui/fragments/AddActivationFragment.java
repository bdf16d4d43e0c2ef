/*
 * Lets the user add an activation code. While the field is empty the Next button acts as Back.
 * With text, the code is posted through ApiHelper behind a blocking progress dialog. The request's
 * success does not finish the step: the fragment waits for an activation change from
 * LongPoolingReceiver, which it listens to between onStart and onStop, and a 30 second Handler
 * timeout closes the dialog with an error toast if none arrives. mDialog and mHandler are shared
 * by the request callbacks, the timeout and the long-polling callbacks.
 */
package ru.mellelia.android.client.ui.fragments;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.OrderPoints;
import ru.mellelia.android.client.api.callback.ApiCallback;
import ru.mellelia.android.client.api.helper.ApiHelper;
import ru.mellelia.android.client.api.receivers.LongPoolingReceiver;
import ru.mellelia.android.client.beans.Events;
import ru.mellelia.android.client.text.ActivationTextWatcher;
import ru.mellelia.android.client.text.TextWatcherCallback;
import ru.mellelia.android.client.ui.fragments.base.ApiRequestFragment;

public class AddActivationFragment extends ApiRequestFragment implements LongPoolingReceiver.OnLongPoolingEventListener {

    EditText mCodeView;
    ProgressDialog mDialog;
    /**
     * Created with the fragment on the thread that creates it, and used only for the timeout
     * runnable.
     */
    Handler mHandler = new Handler();

    @Override
    public void onStart() {
        super.onStart();
        LongPoolingReceiver.getInstance(mContext).addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LongPoolingReceiver.getInstance(mContext).removeListener(this);
        // Removing every posted runnable cancels a pending timeout, so it cannot fire after the
        // screen stops.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);

        mCodeView = (EditText) rootView.findViewById(R.id.activation_code);

        mCodeView.addTextChangedListener(new ActivationTextWatcher(mCodeView, new TextWatcherCallback() {
            @Override
            public void onTextChanged() {
                int length = mCodeView.getText().length();
                // Example: an empty field gives the back label and arrow. Typing a first character
                // switches to the next label and arrow, and deleting it switches back.
                nextButton.setText(mContext.getString(length == 0 ? R.string.back : R.string.next));
                nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(length == 0 ? R.drawable.ic_arrow_back : R.drawable.ic_arrow_white), null);
            }
        }));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_add_activation;
    }

    @Override
    protected void nextStep() {

        // onActivationChanged sets mListener to null after advancing, so later taps do nothing.
        if (mListener != null) {
            String code = mCodeView.getText().toString();
            if ("".equals(code)) {
                mListener.viewNextFragment(Events.onBack);
            } else {
                postActivationCode(code);
            }
        }
    }

    private void postActivationCode(String code) {

        createDialog(mContext.getString(R.string.message_post_activation)).show();
        ApiHelper.getInstance().addActivation(mContext, code, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                // If onActivationChanged has already closed the dialog, no timeout is started.
                if (null != mDialog) {

                    mDialog.setMessage(mContext.getString(R.string.get_data));
                    // Starts a 30000 ms timeout. onActivationChanged, onActivationError or onStop
                    // cancel it, and otherwise it closes the dialog and reports a send error.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                            if (null != mContext) {
                                Toast.makeText(mContext, getString(R.string.send_api_data_error), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 30000L);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error, String responseString) {
                closeDialog();
                // The server's response text is preferred, then the exception's message, and no
                // toast is shown if both are missing.
                if (responseString == null || "".equals(responseString)) {
                    responseString = error.getMessage();
                }
                if (responseString != null) {
                    Toast.makeText(mContext, responseString, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private ProgressDialog createDialog(String msg) {
        // Each call replaces mDialog, so closeDialog acts on the most recently created dialog.
        mDialog = new ProgressDialog(mContext);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.setMessage(msg);

        return mDialog;
    }

    private void closeDialog() {
        // Nulling mDialog makes any later call do nothing, since the timeout, failure and
        // activation callbacks may each try to close it.
        if (null != mDialog) {
            mDialog.cancel();
            mDialog = null;
        }
    }

    @Override
    public void onHttpError(Throwable error) {

    }

    @Override
    public void onOrderChange(String data) {

    }

    @Override
    public void onEmptyEvent() {

    }

    @Override
    public void onInvalidTimestamp() {

    }

    @Override
    public synchronized void onActivationChanged() {

        // The timeout is cancelled first so it cannot show an error toast after success. Nulling
        // mListener below makes the step advance only once, even if the event repeats.
        mHandler.removeCallbacksAndMessages(null);

        closeDialog();
        if (mListener != null) {
            mListener.viewNextFragment();
            mListener = null;
        }
    }

    @Override
    public void onActivationError(Throwable error) {

        // Cancels the timeout and closes the dialog. The error itself reaches MainActivity through
        // OrderManager, which shows it.
        mHandler.removeCallbacksAndMessages(null);

        closeDialog();
    }

    @Override
    public void onOrderPoints(OrderPoints orderPoints) {

    }
}
