package app.ui;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import app.core.AppState;
import app.core.DialogUtils;

public class BaseFragment extends Fragment {

    protected Activity hostActivity;

    /**
     * Fallback order: the cached activity, then n(), then AppState.mainActivity cast to Activity,
     * which throws ClassCastException if that context is not an Activity.
     */
    protected Activity getHostActivity() {
        if (hostActivity != null) {
            return hostActivity;
        }
        if (n() != null) {
            return n();
        }
        Context ctx = AppState.mainActivity;
        if (ctx != null) {
            return (Activity) ctx;
        }
        return n();
    }

    protected void showError(Exception error) {
        showErrorWith(error, DialogUtils.MessageType.None);
    }

    protected void showErrorWith(Exception error, DialogUtils.MessageType messageType) {
        DialogUtils.showError(n(), error, messageType);
    }

    @Override
    public void m0(Context context) {
        super.m0(context);
        // hostActivity is set only when the context is an Activity, and x0 clears it again.
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        }
    }

    @Override
    public void x0() {
        super.x0();
        hostActivity = null;
    }

}
