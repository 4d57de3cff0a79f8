/*
 * Checks that an editor action on CustomEditText switches its input type between number and text,
 * and sets the action label to name the other mode.
 */
package it.fenletec.gea5.custom_view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fenletec.gea5.smat.R;

@RunWith(RobolectricTestRunner.class)
public class CustomEditTextTest {

    @Test
    public void actionKeyTogglesNumberAndText() {
        Context context = ApplicationProvider.getApplicationContext();
        CustomEditText edit = new CustomEditText(context, null);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The custom action id, read from resources, turns the number field into a text field
        // labelled "123".
        edit.onEditorAction(context.getResources().getInteger(R.integer.definedActionId));
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType());
        assertEquals("123", edit.getImeActionLabel().toString());

        // Here IME_ACTION_NEXT, not the custom id, takes the text field back to number.
        edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        assertEquals("ABC", edit.getImeActionLabel().toString());
    }
}
