/*
 * Text field that hides the soft keyboard whenever it loses focus, and drops its focus when the
 * back key reaches it before the keyboard does. The two hooks chain together: clearFocus in
 * onKeyPreIme makes the framework call onFocusChanged with focused false, and that call asks
 * InputMethodManager to hide the keyboard for this window.
 */
package com.garbevia.bestring.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field of the login and search screens. The soft keyboard belongs to the field: it is
 * closed as soon as the field loses focus, and the back key that closes the keyboard also takes
 * the focus off the field, so the keyboard does not come back on its own.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key's release is acted on, so one press clears focus once. The hasFocus check
        // leaves fields that are not focused alone.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && hasFocus()) {
            // Not consumed: the keyboard (or, without one, the screen) still handles the key.
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Gaining focus is left to the framework; only losing focus hides the keyboard.
        if (!focused) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        }
    }
}
