/*
 * Static helpers for soft keyboard handling, a single shared progress dialog, and alert or toast
 * messages. The progress dialog is held in one static field. showProgress creates it on first use
 * and afterwards reuses it, updating its title and message. hideProgressDialog dismisses it and
 * clears the field, so the next call builds a fresh one. Many helpers catch every exception and
 * only log it under the GEA5 tag, so failures in those are logged instead of reaching the caller.
 */
package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import it.fenletec.gea5.smat.R;

public class DialogUtils {
	
	/**
	 * Shared by all callers; at most one progress dialog is tracked at a time, and showProgress
	 * creates and updates it on the UI thread.
	 */
	private static ProgressDialog progressDialog;
	
	/**
	 * None makes showError only log, Alert shows a dialog, and Toast shows a long toast.
	 */
	public enum MessageType{
		None,
		Alert,
		Toast
	}
	
	/**
	 * Clears focus from the control and then requests the soft keyboard for that same control with
	 * SHOW_IMPLICIT; failures such as a null control are logged.
	 */
	public static void clearFocus(Activity activity, View control)
	{
		try
		{
			control.clearFocus();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(control, InputMethodManager.SHOW_IMPLICIT);

		}
		catch (Exception e)
		{
			Log.e("GEA5", "Error clearing focus", e);
		}
	}

	public static void moveCursorToEnd(final EditText editText)
	{
		try
		{
			Editable etext = editText.getText();
			int position = etext.length();
			// Collapsing the selection at the text length puts the cursor after the last
			// character, e.g. at 5 for "hello".
			Selection.setSelection(etext, position);
		}
		catch (Exception e)
		{
			Log.e("GEA5", "Set selection error", e);
		}
	}



	public static void showKeyboardForId(Activity activity, int resId)
	{
		View view = activity.findViewById(resId);
		showKeyboardDelayed(activity, view);
	}

	public static void showKeyboardDelayed(final Activity activity, final View view)
	{
		try
		{
			// The handler binds to the calling thread's looper, so the focus and keyboard request
			// run on that thread about 100 ms later rather than immediately.
			android.os.Handler h = new android.os.Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					try
					{
						view.requestFocus();

						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

					}
					catch(Exception ex)
					{
						Log.e("GEA5", "Input method error", ex);
					}
				}
			}, 100);
		}
		catch(Exception ex)
		{
			Log.e("GEA5", "", ex);
		}
	}
	
	public static void hideKeyboard(Activity activity) {
		try
		{
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(
					Context.INPUT_METHOD_SERVICE);

			View currentView = activity.getCurrentFocus();
			// With nothing focused, a new View is created so getWindowToken can be called without
			// a null check; that view is not attached, so its token is null.
			if (currentView == null) {
				currentView = new View(activity);
			}
			inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);

		} catch (Exception e) {
			Log.e("GEA5", "Error closing keyboard.", e);
		}

	}
	
	public static void hideProgressDialog()
	{
		try
		{
			if(progressDialog != null)
			{
				// The dialog is hidden first if visible, then dismissed, and the field is cleared
				// so that showProgress creates a new dialog next time.
				if(progressDialog.isShowing())
					progressDialog.hide();
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		catch(Exception ex)
		{
			Log.e("GEA5", "Hide dialog error", ex);
		}
	}
	
	public static void showError(final Context context, final Exception exception, final MessageType messageType)
	{
		exception.printStackTrace();
		Log.d("EXCEPTION", exception.toString());

		// An exception whose text contains this phrase gets the GPS settings dialog whatever
		// messageType is; the dialog cannot be dismissed by back or an outside touch.
		if(exception.toString().contains("invalid null provider"))
		{
			new AlertDialog.Builder(context)

			.setTitle(R.string.map_gps_disabled_title)
			.setMessage(R.string.map_gps_disabled_text)
			.setPositiveButton(R.string.map_gps_open_settings, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					context.startActivity(intent);
				}
			}).setCancelable(false).show();
		}
		else
		{
			try
			{
				StringBuilder sb = new StringBuilder();
				sb.append(context.getString(R.string.err_generic));
				// The exception's toString is appended directly after the generic error text, e.g.
				// the resource text followed by "java.io.IOException: timeout".
				sb.append(exception);
				String message = sb.toString();
				
				// MessageType.None, or null, falls through both branches and shows nothing beyond
				// the log.
				if(messageType == MessageType.Alert)
				{
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
					dialogBuilder.setTitle(R.string.std_alert_error_title);
					dialogBuilder.setMessage(message);
					dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
					dialogBuilder.setPositiveButton(R.string.std_ok, null);
					dialogBuilder.show();
				}
				else if(messageType == MessageType.Toast)
				{
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception e)
			{
				Log.e("GEA5", "Failed to display toast or alert.", e);
			}
		}
	}

	public static void showLoading(Context context) {
		showProgress(context, "", context.getString(R.string.std_loading));
	}
	
	public static void showProgress(final Context context, final String title, final String message )
	{
		// The context must be an Activity; otherwise the cast throws and the outer catch logs it.
		try
		{
			((Activity) context).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The first call creates an indeterminate dialog; later calls reuse it and
					// only change its texts and spinner style before showing it again.
					if(progressDialog == null) {
						try {
							progressDialog = ProgressDialog.show(context,title,message,true);
						} catch(Exception ex) {
							Log.e("GEA5","DIALOG WindowLeaked");
						}
					}
					else {
						progressDialog.setIndeterminate(true);
						progressDialog.setTitle(title);
						progressDialog.setMessage(message);
            			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.show();
					}
				}
			});
		}
		catch(Exception e)
		{
			Log.e("GEA5", "Failed to display alert for message: " + message, e);
		}

	}
	
	public static void showInfo(Context context, String title, String message)
	{
		showAlertWithIcon(context, title, message, android.R.drawable.ic_dialog_info);
	}
	
	public static void showAlertWithIcon(Context context, String title, String message, int drawableId)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		dialogBuilder.setIcon(drawableId);
		dialogBuilder.show();
	}
	
	/**
	 * the warning dialog, under the name most screens call it by
	 */
	public static void showMessage(Context context, String message)
	{
		showWarning(context, message);
	}

	public static void showWarning(Context context, String message)
	{
		try
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setTitle(R.string.std_alert_warning_title);
			dialogBuilder.setMessage(message);
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			dialogBuilder.setPositiveButton(R.string.std_ok, null);
			dialogBuilder.show();
		}
		catch(Exception e)
		{
			Log.e("GEA5", "Failed to display alert for message: " + message, e);
		}
	}


}
