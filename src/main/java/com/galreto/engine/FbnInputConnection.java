package com.galreto.engine;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * The input connection of FbnEditText. Committed text and deletions go to the engine rather than
 * into the field.
 */
public class FbnInputConnection extends BaseInputConnection {

    public FbnInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        FbnHelper.stringFromSoftKeyboard(text.toString());
        return true;
    }

    /**
     * The engine removes one symbol per call, so it is called once per deleted character.
     */
    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        for (int i = 0; i < beforeLength; i++) {
            FbnHelper.deleteLastSymbol();
        }
        return true;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                FbnHelper.deleteLastSymbol();
            }
            return true;
        }
        return super.sendKeyEvent(event);
    }
}
