/*
 * Blocking PIN screen. onCreate shows a PIN field with the keyboard, and checkPin compares the
 * typed text with the unlock PIN of the reader stored in the local database. A match finishes the
 * screen and a mismatch shows a warning. Checks run from the confirm button or from the Enter and
 * D-pad center keys. Back is ignored, so a match or a CLOSE_APP result is the only way out.
 */
package it.fenletec.gea5.activities.lockpin;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.widget.EditText;

import app.core.ActivityUtils;
import app.core.DialogUtils;
import app.core.DialogUtils.MessageType;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.smat.R;

import app.ui.BaseActivity;

public class LockPinActivity extends BaseActivity {
    private EditText pinField;
    
    /**
     * Empty on purpose, so the back key cannot dismiss the lock screen.
     */
    @Override
    public void onBackPressed() {
        // Do Nothing...
    }
    
    /**
     * Reads the reader from the database on every attempt, so a PIN changed there applies on the
     * next try. The comparison is an exact String.equals on the whole field: a stored "1234"
     * against a typed "1234 " fails because of the trailing space.
     */
    private void checkPin(){
		Letturista letturista = CommonsDAO.getLetturista();

		String pinInserito = "";
		String pin = (letturista!=null) ? letturista.pin_sblocco : "";

		pinInserito = pinField.getText().toString();

		boolean okPin = pinField.getText().toString().equals(pin);
        
		if(okPin) {
	    	finish();
	    } else {
	    	showAlert(getString(R.string.std_alert_warning_title),
					getString(R.string.lock_pin_invalid_warning_title));
	    }
    }
    
    public void lockPinBtnConfirmClick(View view) {
    	checkPin();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try {
    		// Only a returned Intent whose action is CLOSE_APP finishes this screen; any other
    		// result leaves it showing.
    		if((data != null) && (data.getAction() != null) && (data.getAction().equals("CLOSE_APP"))) {
    			finish();
    		}
		} catch(Exception e) {
			showException(e, MessageType.Alert);
		}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pin);
        
        pinField = (EditText) findViewById(R.id.lockPinTxtPin);
        pinField.setOnKeyListener(new OnKeyListener() {
        	@Override
        	public boolean onKey(View v, int keyCode, KeyEvent event) {
	        	// Only ACTION_DOWN triggers the check, so releasing the same key does not run
	        	// checkPin a second time. Returning true consumes Enter or center, while every
	        	// other key returns false and types normally.
	        	if((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
	        		checkPin();
	        		return true;
	        	} else {
	        		return false;
	        	}
        	}
        });
        
        DialogUtils.showKeyboardDelayed(this, pinField);
        
        ActivityUtils.logActivityNavigation(LockPinActivity.class);
    }
}
