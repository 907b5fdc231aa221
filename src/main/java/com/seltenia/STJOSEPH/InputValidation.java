/*
 * Checks that required form fields are filled and marks the empty ones with a "Required" error.
 */
package com.seltenia.STJOSEPH;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class InputValidation {

    public static boolean hasText(EditText editText) {
        // Clearing first removes an error left by an earlier failed check once the field has been
        // filled.
        editText.setError(null);
        // Text made only of whitespace counts as empty.
        if (editText.getText().toString().trim().length() == 0) {
            editText.setError("Required");
            return false;
        }
        return true;
    }

    public static boolean hasTextSP(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        if (item == null || item.toString().trim().length() == 0) {
            View selected = spinner.getSelectedView();
            // The error is shown only when the spinner's selected view is a TextView.
            if (selected instanceof TextView) {
                ((TextView) selected).setError("Required");
            }
            return false;
        }
        return true;
    }
}
