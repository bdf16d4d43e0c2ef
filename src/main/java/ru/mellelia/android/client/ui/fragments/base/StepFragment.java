/*
 * Base for step screens hosted by an activity that implements OnInteractionHelper. onAttach stores
 * the activity as both context and listener. onCreateView inflates the subclass layout, wires its
 * Next button to nextStep and then calls initView, and onDetach drops the listener. Subclasses
 * supply getLayoutId and initView and may override nextStep, which by default asks the host for
 * the next fragment.
 */
package ru.mellelia.android.client.ui.fragments.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import java.lang.ref.WeakReference;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.beans.Command;
import ru.mellelia.android.client.api.log.DriverLogger;

public abstract class StepFragment extends Fragment {

    public static final String TAG = StepFragment.class.getSimpleName();
    protected Context mContext;
    protected OnInteractionHelper mListener;
    protected Button nextButton;
    public static final int DELAY_MILLIS = 5000;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        try {
            // A host that doesn't implement the interface fails here with a ClassCastException
            // naming the activity.
            mListener = (OnInteractionHelper) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(getLayoutId(), container, false);
        // The layout from getLayoutId must contain R.id.button_next, because the click listener is
        // set with no null check.
        nextButton = (Button) view.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });
        initView(view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DriverLogger.getInstance().info(TAG, "onDetach()");
        // From here until the next attach, nextStep would fail on this null listener.
        mListener = null;
    }

    protected void nextStep() {
        mListener.viewNextFragment();
    }

    protected abstract void initView(View v);

    protected abstract int getLayoutId();

    protected void hideKeyboard() {
        View view = getView();
        if (view != null) {
            DriverLogger.getInstance().info(TAG, "Hide keyboard");
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Runs command once after DELAY_MILLIS (5000 ms) on a Handler bound to the calling thread's
     * looper, and skips it if the weak reference no longer resolves.
     */
    public void postDelayed(final Command command) {
        final WeakReference<StepFragment> reference = new WeakReference<>(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (reference.get() != null) {
                    command.execute();
                }
            }
        }, DELAY_MILLIS);
    }
}
