/*
 * Implements all three TextWatcher callbacks with empty bodies, so a subclass or anonymous class
 * overrides only the text-change events it needs.
 */
package kz.prilano.VTalk.core;

import android.text.Editable;
import android.text.TextWatcher;

public class DefaultTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
