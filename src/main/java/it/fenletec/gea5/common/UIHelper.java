package it.fenletec.gea5.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import it.fenletec.gea5.R;

/**
 * Static helpers for keyboard, focus, loading and message dialogs. All dialog methods need a
 * context that can show windows.
 */
public class UIHelper {

    /**
     * Tipi di messaggi visibili all'utente.
     */
    public static enum MessageTypes {
        /**
         * With None, logException only logs and shows nothing.
         */
        None,
        Alert,
        Toast
    }

    /**
     * One progress dialog shared by the whole app. It keeps the context it was created with until
     * hideLoading clears it.
     */
    private static android.app.ProgressDialog dialog;

    /**
     * Request focus on the view and show the virtual keyboard after a short delay.
     *
     * @param a    Current activity.
     * @param view Resource id.
     */
    public static void focusAndKeyboard(final Activity a, final int view) {
        focusAndKeyboard(a, a.findViewById(view));
    }

    /**
     * Request focus on the view and show the virtual keyboard after a short delay.
     *
     * @param a    Current activity.
     * @param view view
     */
    public static void focusAndKeyboard(final Activity a, final View view) {

        try {

            // mostra il keyboard dopo un breve ritardo
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    try {

                        view.requestFocus();

                        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

                    } catch (Exception ee) {
                        Log.e("GEA5", "Input method error", ee);
                    }

                }
            }, 100);

        } catch (Exception e) {
            Log.e("GEA5", "", e);
        }

    }

    /**
     * Toglie il focus dalla view e richiede la visualizzazione del keyboard.
     */
    public static void clearFocusAndKeyboard(final Activity a, final View view) {
        try {

            view.clearFocus();

            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

        } catch (Exception ee) {
            Log.e("GEA5", "Error clearing focus", ee);
        }
    }

    /**
     * Chisura forzata del virtual keyboard.
     *
     * @param activity Activity dalla quale eseguire la chiamata.
     */
    public static void forceCloseKeyboard(final Activity activity) {

        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            View focus = activity.getCurrentFocus();

            // When nothing has focus, a throwaway view is used so that getWindowToken has an
            // object to call on.
            if (focus == null) {
                focus = new View(activity);
            }

            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);

        } catch (Exception e) {
            Log.e("GEA5", "Error closing keyboard.", e);
        }

    }

    /**
     * Sposta il cursore in fondo alla textbox.
     *
     * @param editText TextBox.
     */
    public static void editTextMoveCursorToEnd(EditText editText) {
        try {
            // A collapsed selection at the text length puts the cursor after the last character.
            android.text.Selection.setSelection(editText.getText(), editText.length());
        } catch (Exception e) {
            Log.e("GEA5", "Set selection error", e);
        }
    }

    /**
     * Log and show errors.
     */
    public static void logException(Context ctx, Exception e, UIHelper.MessageTypes displayMethod) {

        e.printStackTrace();
        android.util.Log.d("EXCEPTION", e.toString());

        // CHECK GPS ABLE OR DISABLE
        if (e.toString().contains("invalid null provider")) {

            new AlertDialog.Builder(ctx).setTitle(R.string.map_gps_disabled_title).setMessage(R.string.map_gps_disabled_text)
                    .setPositiveButton(R.string.map_gps_open_settings, new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            ctx.startActivity(intent);
                        }
                    }).setCancelable(false).show();

        } else {

            try {
                // The message shown is the resource text followed by the exception's toString().
                String error = ctx.getString(R.string.err_generic) + e;

                if (displayMethod == UIHelper.MessageTypes.Alert) {

                    new AlertDialog.Builder(ctx).setTitle(R.string.std_alert_error_title).setMessage(error)
                            .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.std_ok, null).show();

                } else if (displayMethod == UIHelper.MessageTypes.Toast) {

                    Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();

                }

            } catch (Exception ie) {

                android.util.Log.e("GEA5", "Failed to display toast or alert.", ie);

            }
        }
    }

    /**
     * Show a warning alert with the given message.
     *
     * @param ctx
     * @param e   message
     */
    public static void showWarningAlert(Context ctx, String e) {

        try {
            new AlertDialog.Builder(ctx).setTitle(R.string.std_alert_warning_title).setMessage(e)
                    .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.std_ok, null).show();
        } catch (Exception ie) {

            android.util.Log.e("GEA5", "Failed to display alert for message: " + e, ie);

        }
    }

    /**
     * Show loading modal.
     *
     * @param ctx
     * @param title
     * @param description
     */
    public static void showLoading(final Context ctx, final String title, final String description) {

        try {

            ((Activity) ctx).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // An existing dialog is reused and retitled instead of stacking a second one.
                    // The final true makes the new dialog indeterminate.
                    if (dialog == null) {

                        try {
                            dialog = android.app.ProgressDialog.show(ctx, title, description, true);
                        } catch (Exception e) {
                            // On failure dialog stays null, so the next call tries to create it
                            // again.
                            android.util.Log.e("GEA5", "DIALOG WindowLeaked");
                        }

                    } else {
                        dialog.setIndeterminate(true);
                        dialog.setTitle(title);
                        dialog.setMessage(description);
                        dialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                        dialog.show();
                    }
                }
            });

        } catch (Exception ie) {

            android.util.Log.e("GEA5", "Failed to display alert for message: " + description, ie);

        }
    }

    /**
     * Show loading modal.
     */
    public static void showLoading(Context ctx) {
        UIHelper.showLoading(ctx, "", ctx.getString(R.string.std_loading));
    }

    /**
     * Hide loading modal.
     */
    public static void hideLoading() {
        try {

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.hide();
                }
                // Clearing the reference makes the next showLoading build a new dialog on the
                // context it is given.
                dialog.dismiss();
                dialog = null;
            }

        } catch (Exception e) {
            android.util.Log.e("GEA5", "Hide dialog error", e);
        }
    }

    /**
     * Mostra messaggio con tasto ok
     *
     * @param c     context
     * @param title titolo
     * @param msg   messaggio
     */
    public static void showMessage(Context c, String title, String msg) {
        showMessage(c, title, msg, android.R.drawable.ic_dialog_info);
    }

    /**
     * Mostra messaggio con tasto ok
     *
     * @param c     context
     * @param title titolo
     * @param msg   messaggio
     */
    public static void showMessage(Context c, String title, String msg, int sIcon) {
        // The empty listener does nothing extra. AlertDialog closes itself when the button is
        // pressed.
        new AlertDialog.Builder(c).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface arg0, int arg1) {
            }
        }).setIcon(sIcon).show();
    }
}
