package app.ui;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import app.core.AppState;
import app.core.DialogUtils;

public class BaseFragment extends Fragment {

    protected Activity hostActivity;

    /**
     * Fallback order: the cached activity, then getActivity(), then AppState.mainActivity cast to Activity,
     * which throws ClassCastException if that context is not an Activity.
     */
    protected Activity getHostActivity() {
        if (hostActivity != null) {
            return hostActivity;
        }
        if (getActivity() != null) {
            return getActivity();
        }
        Context ctx = AppState.mainActivity;
        if (ctx != null) {
            return (Activity) ctx;
        }
        return getActivity();
    }

    protected void showError(Exception error) {
        showException(error, DialogUtils.MessageType.None);
    }

    protected void showException(Exception error, DialogUtils.MessageType messageType) {
        DialogUtils.showError(getActivity(), error, messageType);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // hostActivity is set only when the context is an Activity, and onDetach clears it again.
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
    }

}
