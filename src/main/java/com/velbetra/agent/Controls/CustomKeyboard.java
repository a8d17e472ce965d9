/*
 * Routes key presses from one KeyboardView to whichever EditText has window focus at the moment of
 * the press. registerEditText attaches focus and click listeners that call showCustomKeyboard with
 * the field's layout name; losing focus calls hideCustomKeyboard. The shared action listener edits
 * the focused field's Editable directly. The constructor and registerEditText look their views up
 * with findViewById when called, so the host's layout must already hold the KeyboardView and the
 * fields by then.
 */
package com.velbetra.agent.Controls;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.HashMap;

/**
 * In-app numeric keyboard shown in a KeyboardView of the host's layout instead of the system
 * keyboard. Each registered EditText names the keyboard layout it uses (the one given to the
 * constructor by default); the keyboard shows while such a field has focus and hides when the
 * focus leaves. Key code -5 deletes, -4 (Enter) calls the listener, other codes type their
 * character over the selection.
 */
public class CustomKeyboard {

    public interface OnEnterKeyboardClickListener {
        void onEnterClick();
    }

    private final Activity host;
    private final KeyboardView keyboardView;
    private final OnEnterKeyboardClickListener enterListener;
    private final Keyboard defaultKeyboard;
    private final HashMap<String, Keyboard> keyboards = new HashMap<String, Keyboard>();

    private final KeyboardView.OnKeyboardActionListener onKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // The target is found at press time rather than stored, so a press while no EditText
            // has focus does nothing.
            View focused = host.getWindow().getCurrentFocus();
            if (!(focused instanceof EditText))
                return;
            EditText edit = (EditText) focused;
            Editable editable = edit.getText();
            // A field with no cursor reports -1, which clamping turns into 0 so the delete and
            // replace ranges stay valid; the swap below handles a selection made backwards, e.g.
            // start 5 and end 2 become 2 to 5.
            int start = Math.max(edit.getSelectionStart(), 0);
            int end = Math.max(edit.getSelectionEnd(), 0);
            if (start > end) {
                int t = start;
                start = end;
                end = t;
            }
            if (primaryCode == Keyboard.KEYCODE_DELETE) {
                // A non-empty selection is deleted whole; with only a cursor, the one character
                // before it is removed, and at position 0 nothing happens.
                if (end > start)
                    editable.delete(start, end);
                else if (start > 0)
                    editable.delete(start - 1, start);
            } else if (primaryCode == Keyboard.KEYCODE_DONE) {
                if (enterListener != null)
                    enterListener.onEnterClick();
            } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
                hideCustomKeyboard();
            } else if (primaryCode > 0) {
                // Any other positive code is typed as the char with that value over the selection,
                // e.g. code 49 types "1"; other negative codes are ignored.
                editable.replace(start, end, String.valueOf((char) primaryCode));
            }
        }

        @Override public void onPress(int primaryCode) { }
        @Override public void onRelease(int primaryCode) { }
        @Override public void onText(CharSequence text) { }
        @Override public void swipeLeft() { }
        @Override public void swipeRight() { }
        @Override public void swipeDown() { }
        @Override public void swipeUp() { }
    };

    public CustomKeyboard(Activity host, int keyboardViewId, int keyboardXmlId, OnEnterKeyboardClickListener listener) {
        this.host = host;
        this.enterListener = listener;
        defaultKeyboard = new Keyboard(host, keyboardXmlId);
        keyboardView = (KeyboardView) host.findViewById(keyboardViewId);
        keyboardView.setKeyboard(defaultKeyboard);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(onKeyboardActionListener);
        keyboardView.setVisibility(View.GONE);
        // Keeps the system keyboard hidden when the window takes focus, so it does not open
        // alongside this one.
        host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void addKeyboardLayout(String name, int keyboardXmlId) {
        keyboards.put(name, new Keyboard(host, keyboardXmlId));
    }

    public void registerEditText(int resId) {
        registerEditText(resId, null);
    }

    public void registerEditText(int resId, final String layoutName) {
        EditText edit = (EditText) host.findViewById(resId);
        // Keeps the system keyboard from opening when this field takes focus.
        edit.setShowSoftInputOnFocus(false);
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showCustomKeyboard(layoutName);
                else
                    hideCustomKeyboard();
            }
        });
        // A click on a field that already has focus fires no focus change, so this listener brings
        // the keyboard back, e.g. after Cancel hid it.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(layoutName);
            }
        });
    }

    private void showCustomKeyboard(String layoutName) {
        // A null name, or one never passed to addKeyboardLayout, falls back to the default layout.
        Keyboard keyboard = layoutName == null ? null : keyboards.get(layoutName);
        keyboardView.setKeyboard(keyboard == null ? defaultKeyboard : keyboard);
        keyboardView.setVisibility(View.VISIBLE);
        // Re-enables the view that hideCustomKeyboard disabled.
        keyboardView.setEnabled(true);
    }

    private void hideCustomKeyboard() {
        keyboardView.setVisibility(View.GONE);
        keyboardView.setEnabled(false);
    }
}
