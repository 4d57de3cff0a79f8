/*
 * Edits a six-character position code for the current reading and saves it as the reading's new
 * position. On view creation the code is taken from the new position when set, else from the
 * original one, and split into six one-character slots held in mCodes. loadCodesUi then pushes
 * those slots into a sequence field, three radio groups and a two-digit counter field. Listeners
 * on those widgets overwrite their slots and rebuild the preview text, while the two checkboxes
 * replace the preview with a fixed code and disable the other widgets. onReadingSaved stores the
 * preview only when it is exactly six characters long.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.primitives.Ints;

import it.fenletec.gea5.R;
import app.core.StringUtils;

public class CustomReadingCensimentoPositionFragment extends ReadingBaseFragment {

    //region variables
    private View mRootView;
    /**
     * Shows the reading's original position, never the edited one.
     */
    private TextView mTextViewPositionActualValue;
    /**
     * Preview of the code being built; onReadingSaved reads its text, so whatever a listener last
     * wrote here is what gets saved.
     */
    private TextView mTextViewPositionNewValue;
    private CheckBox mCheckBoxSinglePozzetto;
    private CheckBox mCheckBoxSingleNicchia;
    private RadioGroup mRadioPosition;
    private RadioButton mRadioPositionBattery;
    private RadioButton mRadioPositionPozz;
    private RadioButton mRadioPositionGround;
    private EditText mEditSequenceNumber;
    private RadioGroup mRadioPositionDetail;
    private RadioButton mRadioPositionDetailHoriz;
    private RadioButton mRadioPositionDetailVert;
    private RadioGroup mRadioPettine;
    private RadioButton mRadioPettineDx;
    private RadioButton mRadioPettineSx;
    private EditText mEditPositionCounterNumber;
    private ImageButton mButtonSave;
    /**
     * Reset to empty in onCreateView and refilled from the preview in onReadingSaved.
     */
    private String mPlaceCode;
    /**
     * Six single-character slots: 0 sequence, 1 position letter (P, B or T), 2 detail letter (O or
     * V), 3 pettine letter (S or D), 4 and 5 the counter digits. Shared by loadCodesUi, the
     * listeners and fromArrayToString.
     */
    private String[] mCodes;
    //endregion

    public static CustomReadingCensimentoPositionFragment newInstance(int readingIndex) {
        CustomReadingCensimentoPositionFragment fragment = new CustomReadingCensimentoPositionFragment();

        // The index is kept both on the field and in the arguments bundle under "p_lettura_idx".
        fragment.readingIndex = readingIndex;
        Bundle args = new Bundle();
        args.putInt("p_lettura_idx", readingIndex);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_reading_censimento_veritas, container, false);
        mPlaceCode = "";
        // A non-empty new position wins over the original; for example "2BVS05" becomes the slots
        // 2, B, V, S, 0, 5. With no reading the empty string yields six empty slots.
        mCodes = fromStringToCodeSheet(currentReading != null ? (currentReading.ubicazione_nuova != null && !currentReading.ubicazione_nuova.isEmpty() ? currentReading.ubicazione_nuova : currentReading.ubicazione) : "");
        initViews(mRootView);
        return mRootView;
    }

    private void initViews(View view) {
        mTextViewPositionActualValue = view.findViewById(R.id.position_actual_value);
        mTextViewPositionNewValue = view.findViewById(R.id.position_new_value);
        mCheckBoxSinglePozzetto = view.findViewById(R.id.check_single_pozzetto);
        mCheckBoxSingleNicchia = view.findViewById(R.id.check_single_nicchia);
        mRadioPosition = view.findViewById(R.id.radio_position);
        mRadioPositionPozz = view.findViewById(R.id.radio_position_pozz);
        mRadioPositionBattery = view.findViewById(R.id.radio_position_battery);
        mRadioPositionGround = view.findViewById(R.id.radio_position_ground);
        mEditSequenceNumber  = view.findViewById(R.id.edit_sequence_number);
        mRadioPositionDetail = view.findViewById(R.id.radio_position_detail);
        mRadioPositionDetailHoriz = view.findViewById(R.id.radio_position_detail_horiz);
        mRadioPositionDetailVert = view.findViewById(R.id.radio_position_detail_vert);
        mRadioPettine = view.findViewById(R.id.radio_pettine);
        mRadioPettineSx = view.findViewById(R.id.radio_pettine_sx);
        mRadioPettineDx = view.findViewById(R.id.radio_pettine_dx);
        mEditPositionCounterNumber = view.findViewById(R.id.edit_position_counter_number);
        mButtonSave = view.findViewById(R.id.button_save);
        // Listeners are attached before loadCodesUi sets any values, so every value it loads also
        // fires them, which writes the slots back and refreshes the preview.
        mEditPositionCounterNumber.addTextChangedListener(mEditTextWatcherCounter);
        mEditSequenceNumber.addTextChangedListener(mEditTextWatcherSequence);
        mCheckBoxSingleNicchia.setOnCheckedChangeListener(mCheckListener);
        mCheckBoxSinglePozzetto.setOnCheckedChangeListener(mCheckListener);
        mRadioPettine.setOnCheckedChangeListener(mRadioListener);
        mRadioPosition.setOnCheckedChangeListener(mRadioListener);
        mRadioPositionDetail.setOnCheckedChangeListener(mRadioListener);
        mButtonSave.setOnClickListener(mClickListener);

        mTextViewPositionActualValue.setText(currentReading == null || StringUtils.isBlank(currentReading.ubicazione) ? "" : currentReading.ubicazione);
        loadCodesUi();
    }

    private void loadCodesUi() {
        // fromStringToCodeSheet always returns six slots, so the slot check holds whenever the
        // fragment was created through onCreateView; with no reading there is nothing to load.
        if (currentReading != null && mCodes != null && mCodes.length == 6) {
            // "1PSOLO" is matched against the new position, or against the original only when the
            // new one is empty. Checking the box fires mCheckListener, which sets the preview and
            // disables the other widgets, so the slots are not loaded into the widgets.
            if ((currentReading.ubicazione_nuova != null && currentReading.ubicazione_nuova.equals("1PSOLO")) ||
            ((currentReading.ubicazione_nuova == null || currentReading.ubicazione_nuova.isEmpty()) && currentReading.ubicazione != null && currentReading.ubicazione.equals("1PSOLO"))) {
                mCheckBoxSinglePozzetto.setChecked(true);
            }
            else if ((currentReading.ubicazione_nuova != null && currentReading.ubicazione_nuova.equals("1TSOLO")) ||
                    ((currentReading.ubicazione_nuova == null || currentReading.ubicazione_nuova.isEmpty()) && currentReading.ubicazione != null && currentReading.ubicazione.equals("1TSOLO"))){
                mCheckBoxSingleNicchia.setChecked(true);
            }
            else {
                if (mCodes[0] != null && !mCodes[0].isEmpty()) {
                    // Setting the text fires the sequence watcher, which writes the same character
                    // back to slot 0 and refreshes the preview.
                    mEditSequenceNumber.setText(mCodes[0]);
                }
                if (mCodes[1] != null && !mCodes[1].isEmpty()) {
                    // A letter other than P, B or T leaves the group unchecked.
                    if (mCodes[1].equals("P")) {
                        mRadioPositionPozz.setChecked(true);
                    } else if (mCodes[1].equals("B")) {
                        mRadioPositionBattery.setChecked(true);
                    } else if (mCodes[1].equals("T")) {
                        mRadioPositionGround.setChecked(true);
                    }
                }
                if (mCodes[2] != null && !mCodes[2].isEmpty()) {
                    if (mCodes[2].equals("O")) {
                        mRadioPositionDetailHoriz.setChecked(true);
                    } else if (mCodes[2].equals("V")) {
                        mRadioPositionDetailVert.setChecked(true);
                    }
                }
                if (mCodes[3] != null && !mCodes[3].isEmpty()) {
                    if (mCodes[3].equals("S")) {
                        mRadioPettineSx.setChecked(true);
                    } else if (mCodes[3].equals("D")) {
                        mRadioPettineDx.setChecked(true);
                    }
                }
                // Both counter digits are needed; a single filled slot leaves the counter field
                // empty.
                if (mCodes[4] != null && !mCodes[4].isEmpty() && mCodes[5] != null && !mCodes[5].isEmpty()) {
                    String counter = mCodes[4] + mCodes[5];
                    int counterVal = 0;
                    try {
                        // For example "0" + "5" parses to 5 and the field shows "5"; the counter
                        // watcher then pads it back to slots "0" and "5". A non-numeric pair makes
                        // tryParse return null, whose unboxing throws into the empty catch, so the
                        // field shows "0".
                        counterVal = Ints.tryParse(counter);
                    } catch (Exception e) {

                    }
                    mEditPositionCounterNumber.setText("" + counterVal);
                }
            }
        }
    }

    private String[] fromStringToCodeSheet(String input) {
        // The lookahead regex splits between every character, giving six one-character strings.
        // Any other length, null included, gives six empty slots, so fixed slot indexes elsewhere
        // stay in range.
        if (input != null && input.length() == 6) {
            return input.split("(?!^)");
        }
        return new String[]{"", "", "", "", "", ""};
    }

    /**
     * Rebuilds the code from the widgets rather than from mCodes; it is used when a checkbox is
     * unchecked. Empty parts are skipped, so the result can be shorter than six characters.
     */
    private String fromCodeSheetToString() {
        String code = "";
        if (mEditSequenceNumber != null && !mEditSequenceNumber.getText().toString().isEmpty()) {
            code += mEditSequenceNumber.getText().toString();
        }
        // getCheckedRadioButtonId returns -1 when nothing is checked, so a group with no selection
        // adds nothing.
        if (mRadioPosition.getCheckedRadioButtonId() > 0) {
            int selected = mRadioPosition.getCheckedRadioButtonId();
            if (selected == R.id.radio_position_battery) {
                code += "B";
            }
            else if (selected == R.id.radio_position_pozz) {
                code += "P";
            }
            else if (selected == R.id.radio_position_ground) {
                code += "T";
            }
        }
        if (mRadioPositionDetail.getCheckedRadioButtonId() > 0) {
            int selected = mRadioPositionDetail.getCheckedRadioButtonId();
            if (selected == R.id.radio_position_detail_vert) {
                code += "V";
            }
            else if (selected == R.id.radio_position_detail_horiz) {
                code += "O";
            }
        }
        if (mRadioPettine.getCheckedRadioButtonId() > 0) {
            int selected = mRadioPettine.getCheckedRadioButtonId();
            if (selected == R.id.radio_pettine_dx) {
                code += "D";
            }
            else if (selected == R.id.radio_pettine_sx) {
                code += "S";
            }
        }
        if (mEditPositionCounterNumber != null && !mEditPositionCounterNumber.getText().toString().isEmpty()) {
            Integer val = Ints.tryParse(mEditPositionCounterNumber.getText().toString());
            // Pads the counter to two digits, so "7" becomes "07".
            code += String.format("%02d", val);
        }

        return code;
    }

    /**
     * Concatenates the six slots as they stand; empty slots shorten the result, which
     * onReadingSaved then rejects.
     */
    private String fromArrayToString() {
        String val = "";
        for (String part : mCodes) {
            val += part;
        }
        return val;
    }

    @Override
    public void onReadingSaved() {
        // Only a complete six-character code is stored; anything shorter or longer is silently not
        // saved and the previous value is kept; with no reading nothing is saved.
        mPlaceCode = mTextViewPositionNewValue.getText().toString();
        if (currentReading != null && mPlaceCode.length() == 6) {
            currentReading.ubicazione_nuova = mPlaceCode;
            currentReading.save();
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };


    //region listeners
        private TextWatcher mEditTextWatcherSequence = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the field returns early, so slot 0 and the preview keep the previous
                // character.
                if (editable.toString().isEmpty())
                    return;

                // Only single-character input reaches slot 0; longer text leaves the slot
                // unchanged but still refreshes the preview.
                if (editable.toString().length() == 1) {
                    mCodes[0] = editable.toString();
                }

                mTextViewPositionNewValue.setText(fromArrayToString());
            }
        };

        private TextWatcher mEditTextWatcherCounter = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().isEmpty())
                    return;

                // One digit is padded with a leading zero: "7" gives slots "0" and "7". Two digits
                // are split into the two slots, and three or more leave both slots unchanged.
                if (editable.toString().length() == 1) {
                    mCodes[4] = "0";
                    mCodes[5] = editable.toString();
                }
                else if (editable.toString().length() == 2) {
                    String[] pair = editable.toString().split("(?!^)");
                    mCodes[4] = pair[0];
                    mCodes[5] = pair[1];
                }

                mTextViewPositionNewValue.setText(fromArrayToString());
            }
        };

        /**
         * Keeps the two boxes mutually exclusive and locks the detailed widgets while either box
         * is checked.
         */
        private CompoundButton.OnCheckedChangeListener mCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.getId() == R.id.check_single_nicchia) {
                    if (compoundButton.isChecked()) {
                        // Unchecking the other box re-enters this listener first, which rebuilds
                        // the preview and re-enables the widgets. The fixed code and the disabling
                        // below run after that nested call, so they win.
                        mCheckBoxSinglePozzetto.setChecked(false);
                        mTextViewPositionNewValue.setText("1TSOLO");
                    } else {
                        // Unchecking rebuilds the preview from the widgets, not from mCodes.
                        mTextViewPositionNewValue.setText(fromCodeSheetToString());
                    }
                } else if (compoundButton.getId() == R.id.check_single_pozzetto) {
                    if (compoundButton.isChecked()) {
                        mCheckBoxSingleNicchia.setChecked(false);
                        mTextViewPositionNewValue.setText("1PSOLO");
                    } else {
                        mTextViewPositionNewValue.setText(fromCodeSheetToString());
                    }
                }

                // Enabled state follows the box that fired this call, so unchecking either box
                // re-enables every field.
                mRadioPositionGround.setEnabled(!compoundButton.isChecked());
                mRadioPositionPozz.setEnabled(!compoundButton.isChecked());
                mRadioPositionBattery.setEnabled(!compoundButton.isChecked());

                mRadioPettineDx.setEnabled(!compoundButton.isChecked());
                mRadioPettineSx.setEnabled(!compoundButton.isChecked());

                mRadioPositionDetailVert.setEnabled(!compoundButton.isChecked());
                mRadioPositionDetailHoriz.setEnabled(!compoundButton.isChecked());

                mEditPositionCounterNumber.setEnabled(!compoundButton.isChecked());
                mEditSequenceNumber.setEnabled(!compoundButton.isChecked());
            }
        };

        private RadioGroup.OnCheckedChangeListener mRadioListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Groups are told apart by id. A cleared group (checkedId -1) matches no branch,
                // so its slot is left as it was and only the preview is refreshed.
                if (group.getId() == R.id.radio_position) {
                    if (checkedId == R.id.radio_position_battery) {
                        mCodes[1] = "B";
                    } else if (checkedId == R.id.radio_position_ground) {
                        mCodes[1] = "T";
                    } else if (checkedId == R.id.radio_position_pozz) {
                        mCodes[1] = "P";
                    }
                }
                else if (group.getId() == R.id.radio_position_detail) {
                    if (checkedId == R.id.radio_position_detail_horiz) {
                        mCodes[2] = "O";
                    } else if (checkedId == R.id.radio_position_detail_vert) {
                        mCodes[2] = "V";
                    }
                }
                else if (group.getId() == R.id.radio_pettine) {
                    if (checkedId == R.id.radio_pettine_dx) {
                        mCodes[3] = "D";
                    } else if (checkedId == R.id.radio_pettine_sx) {
                        mCodes[3] = "S";
                    }
                }

                mTextViewPositionNewValue.setText(fromArrayToString());
            }
        };
        //endregion
}
