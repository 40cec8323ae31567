/*
 * A single-line text field that routes typed characters through a custom input connection. When a
 * keyboard attaches, onCreateInputConnection sets the editor attributes and stores a new
 * FbnInputConnection in ic. onKey then commits hardware key-down characters through that same
 * connection.
 */
package com.galreto.engine;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class FbnEditText extends EditText implements View.OnKeyListener {
    final String TAG = "gamecore: java";
    FbnInputConnection ic;

    public FbnEditText(Context context) {
        super(context);
        setFocusable(true);
        setOnKeyListener(this);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        Log.v(TAG, "onCreateInputconnection");
        // Plain text in the visible-password variation, with the cursor at 0;
        // IME_FLAG_NO_FULLSCREEN keeps the keyboard from switching to its full-screen extract mode
        // in landscape.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;
        outAttrs.initialSelStart = 0;
        outAttrs.initialSelEnd = 0;
        setMaxLines(1);
        // Each request builds a new connection and overwrites ic, so onKey commits through the
        // latest one.
        ic = new FbnInputConnection(this, true);
        return ic;
    }

    @Override
    public boolean onKey(View view, int code, KeyEvent e) {
        boolean processed = true;

        // Back, Enter and Delete are reported as consumed without inserting text. For any other
        // key, only key-down commits its Unicode character, if it has one, and that event is then
        // passed on.
        if ((code == KeyEvent.KEYCODE_BACK) ||
                (code == KeyEvent.KEYCODE_ENTER) ||
                (code == KeyEvent.KEYCODE_DEL)) {
            processed = true;
        } else {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                if (e.getUnicodeChar() != 0)
                    ic.commitText(String.valueOf((char) e.getUnicodeChar()), 1);
                // Returning false leaves the event unconsumed, so the EditText's default key
                // handling still runs after the commit.
                processed = false;
            }
        }
        return processed;
    }

    /**
     * Returning true reports this view as a text editor, which the input method framework checks
     * before it will show a keyboard for it.
     */
    public boolean onCheckIsTextEditor() {
        return true;
    }
}
