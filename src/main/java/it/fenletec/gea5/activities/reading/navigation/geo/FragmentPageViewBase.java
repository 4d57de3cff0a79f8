/*
 * Abstract base for list page fragments: it inflates activity_nav_list and passes the inflated
 * view to the subclass's initListView. Subclasses supply list setup and reloading, and blockUI and
 * unblockUI show and hide a shared loading indicator around long work.
 */
package it.fenletec.gea5.activities.reading.navigation.geo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseFragment;
import it.fenletec.gea5.common.UIHelper;

public abstract class FragmentPageViewBase extends BaseFragment {
    View mView;
    public FragmentPageViewBase() {
        // Required empty public constructor
    }

    //region LIFE CYCLE
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("LOG_PAGER_READINGS", "FragmentPageViewBase onCreateView");
        mView = inflater.inflate(R.layout.activity_nav_list, container, false);
        // initListView runs after inflation, so subclasses can look up views inside mView.
        initListView(mView);
        return mView;
    }

    @Override
    public void onResume() {
        Log.d("LOG_PAGER_READINGS", "FragmentPageViewBase ON RESUME VIEW: " + this.getTag());
        super.onResume();
    }
    //endregion
    public void blockUI() {
        // The loading indicator has an empty title and the text shown; unblockUI must be called to
        // dismiss it.
        UIHelper.showLoading(getActivityFrag(), "", "Caricamento...");
    }
    public void unblockUI() {
        UIHelper.hideLoading();
    }

    public abstract void initListView(View view);

    /**
     * Subclasses refill their list here; what triggers the call is left to callers.
     */
    public abstract void reloadFragment();


}
