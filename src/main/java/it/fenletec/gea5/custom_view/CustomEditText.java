/*
 * An EditText whose keyboard flips between numeric and text input each time the configured action
 * key or Next is pressed. The key label shows which mode it switches to. The editor-action
 * listener stamps lastActionTime. The wrapped input connection reads that stamp and returns the
 * field to numeric input when composing finishes more than a second after the last flip.
 */
package it.fenletec.gea5.custom_view;

import android.content.Context;
import android.os.SystemClock;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import it.fenletec.gea5.smat.R;

public class CustomEditText extends EditText
{

	private long lastActionTime = 0;
    /**
     * This is read from resources when the field is initialized, which happens after the super
     * constructor and before the listener below is installed.
     */
    private final int imeActionId = getResources().getInteger(R.integer.definedActionId);

	public CustomEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setOnEditorActionListener(new OnEditorActionListener()
		{
			
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				Log.i("CusEditText", "onEditorAction, actionId = "+actionId);
				Log.i("CusEditText", "onEditorAction, typee = "+getInputType());
				
				
				// Returning true consumes the action, so Next does not also move focus. Other
				// actions return false and keep their default handling.
				if ((actionId == imeActionId) || (actionId == EditorInfo.IME_ACTION_NEXT))
				{
					lastActionTime = SystemClock.elapsedRealtime();

					// This tests the number-class bit of the current input type. A numeric field
					// switches to text and labels the key with ime_number so the next press offers
					// numbers again. The else branch does the reverse.
					if ((getInputType() & InputType.TYPE_CLASS_NUMBER) != 0)
					{
                        setImeActionLabel(getResources().getString(R.string.ime_number), imeActionId);
			    		setInputType(InputType.TYPE_CLASS_TEXT);
					}
					else
					{
                        setImeActionLabel(getResources().getString(R.string.ime_text), imeActionId);
			    		setInputType(InputType.TYPE_CLASS_NUMBER);	
					}

		    		return true;
				}
				else
					return false;
			}
		});
		
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{

		InputConnection conn = super.onCreateInputConnection(outAttrs);
		
		
		// Every connection the keyboard gets is wrapped, so finishComposingText below sees each
		// composition end. It is wrapped as non-mutable.
		return new ImeInputConnection(conn, false);
	}

	private class ImeInputConnection extends InputConnectionWrapper
	{
		
		private ImeInputConnection(InputConnection target, boolean mutable)
		{
			super(target, mutable);
		}

		@Override
	    public boolean finishComposingText() {
	        Log.i("CICW", "finishComposingText");

	        // Switch back to numeric input if no editor action happened in the last second
	        long delta = SystemClock.elapsedRealtime() - lastActionTime;
	    	// With an action at 5000ms, finishing at 5600 gives a delta of 600 and nothing
	    	// changes. Finishing at 6200 gives 1200 and reverts a text field to numeric.
	    	if ((delta > 1000) && ((getInputType() & InputType.TYPE_CLASS_NUMBER) == 0))
	    	{
	    		setInputType(InputType.TYPE_CLASS_NUMBER);
                setImeActionLabel("ABC", imeActionId);
	    	}

	        return super.finishComposingText();
	    }
		
	}
	
}
