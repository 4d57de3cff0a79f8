/*
 * Fragment base that keeps its host activity from onAttach to onDetach and sends exception logging
 * to UIHelper. getActivityFrag tries the stored activity, then the current activity, then
 * AppContext.mainActivity.
 */
package it.fenletec.gea5.activities.common;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.UIHelper;

public class BaseFragment extends Fragment {
    protected Activity mActivity;

    protected void logException(Exception exception) {
        logException(exception, UIHelper.MessageTypes.None);
    }

    protected void logException(Exception exception, UIHelper.MessageTypes messageType) {
        UIHelper.logException(getActivity(), exception, messageType);
    }

    /**
     * Null only when all three sources are null; the last line then returns getActivity(), which
     * is null.
     */
    protected Activity getActivityFrag() {
        if (this.mActivity != null)
            return this.mActivity;

        if (getActivity() != null)
            return getActivity();

        if (AppContext.mainActivity != null)
            return (Activity) AppContext.mainActivity;

        return getActivity();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only Activity contexts are stored.
        if (activity instanceof Activity) {
            this.mActivity = (Activity) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the fragment holds no activity after detaching.
        this.mActivity = null;
    }
}
