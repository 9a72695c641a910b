/*
 * Rewrites the edited text into a US phone pattern after each change, keeping only the first ten
 * digits. isFormatting blocks re-entry, because replacing the text fires afterTextChanged again.
 * The held field is only checked for still existing; its text is never read.
 */
package com.norvevia.jf.chop;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;

// Formats the digits typed as a US phone number: (555) 123-4567.
// It formats the text it is called for, so one instance serves several fields.
public class UsPhoneNumberFormatter implements TextWatcher {

    private WeakReference<EditText> mWeakEditText;
    private boolean isFormatting = false;

    public UsPhoneNumberFormatter(WeakReference<EditText> weakEditText) {
        mWeakEditText = weakEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Skips the nested call caused by the replacement below, and does nothing once the field
        // has been collected.
        if (isFormatting || mWeakEditText.get() == null) {
            return;
        }
        String digits = s.toString().replaceAll("[^0-9]", "");
        // Extra digits are dropped from the end. For example, "15551234567" keeps "1555123456" and
        // becomes "(155) 512-3456".
        if (digits.length() > 10) {
            digits = digits.substring(0, 10);
        }
        String formatted;
        if (digits.length() == 0) {
            formatted = "";
        } else if (digits.length() <= 3) {
            formatted = "(" + digits;
        } else if (digits.length() <= 6) {
            formatted = "(" + digits.substring(0, 3) + ") " + digits.substring(3);
        } else {
            formatted = "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
        }
        // The text is replaced only when it differs. For example, "5551" becomes "(555) 1", while
        // "(555) 1" is left as it is.
        if (!formatted.equals(s.toString())) {
            isFormatting = true;
            s.replace(0, s.length(), formatted);
            isFormatting = false;
        }
    }
}
