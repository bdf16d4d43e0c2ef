/*
 * Keeps a step screen's Next button disabled while any named background process runs, and shows a
 * progress bar during API requests. While resumed, the fragment is registered with ApiHelper,
 * whose onApiRequest and onApiRequestCancel callbacks start and stop the process named
 * PROCESS_API_REQUEST. Subclasses use the same start and stop pair for other processes, such as
 * PROCESS_GET_ADDRESS.
 */
package ru.mellelia.android.client.ui.fragments.base;

import android.view.View;
import android.widget.ProgressBar;

import java.util.HashSet;

import ru.mellelia.android.client.R;
import ru.mellelia.android.client.api.helper.ApiHelper;

public abstract class ApiRequestFragment extends StepFragment implements ApiHelper.ApiHelperListener {

    public static final String PROCESS_API_REQUEST = "api_request";
    public static final String PROCESS_GET_ADDRESS = "get_address";

    protected ProgressBar progressView;

    /**
     * Names don't stack because this is a set: starting "api_request" twice and stopping it once
     * leaves nothing pending.
     */
    protected HashSet<String> backgroundProcesses = new HashSet<String>();

    @Override
    protected void initView(View view) {
        // A subclass that overrides initView must call this, or progressView stays null and both
        // progress methods skip the bar.
        progressView = (ProgressBar) view.findViewById(R.id.api_progress);
    }

    @Override
    public void onResume() {
        super.onResume();
        ApiHelper.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ApiHelper.removeListener(this);
    }

    @Override
    public void onApiRequest() {
        startHttpProgress(PROCESS_API_REQUEST);
    }

    @Override
    public void onApiRequestCancel() {
        stopHttpProgress(PROCESS_API_REQUEST);
    }

    protected synchronized void stopHttpProgress(String processName) {
        backgroundProcesses.remove(processName);
        if (backgroundProcesses.size() <= 0) {
            if (nextButton != null) {
                nextButton.setEnabled(true);
            }
            if (progressView != null) {
                progressView.setVisibility(View.INVISIBLE);
            }
        }

    }

    protected synchronized void startHttpProgress(String processName) {
        backgroundProcesses.add(processName);
        if (nextButton != null) {
            nextButton.setEnabled(false);
        }
        // Other process names only disable the button, so a pending PROCESS_GET_ADDRESS never
        // shows the bar.
        if (processName.equals(PROCESS_API_REQUEST) && progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }
}
