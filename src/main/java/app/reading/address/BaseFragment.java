/*
 * Abstract base for the address-reading list pages. onCreateView inflates the shared list layout,
 * keeps it in rootView and passes it to the subclass's bindViews before returning it. Subclasses
 * also supply reload. showProgress and hideProgress wrap DialogUtils with a fixed loading message,
 * and onResume only logs the tag before deferring to the parent.
 */
package app.reading.address;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.DialogUtils;
import it.fenletec.gea5.smat.R;

public abstract class BaseFragment extends app.ui.BaseFragment {

	View rootView;
	
	///////////////////////////////////////
	////// Fragment lifecycle methods
	///////////////////////////////////////

	@Override
	public void onResume() {
		Log.d("LOG_PAGER_READINGS", "FragmentPageViewBase ON RESUME VIEW: " + getTag());
		super.onResume();
	}
	
	public void showProgress() {
		DialogUtils.showProgress(getHostActivity(), "", "Caricamento...");
	}
	
	public void hideProgress() {
		DialogUtils.hideProgressDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("LOG_PAGER_READINGS", "FragmentPageViewBase onCreateView");
		rootView = inflater.inflate(R.layout.activity_nav_list, container, false);
		bindViews(rootView);
		return rootView;
	}
	
	public abstract void bindViews(View view);
	
	public abstract void reload();

}
