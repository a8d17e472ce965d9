/*
 * The quantity keyboard is built over two EditTexts and a KeyboardView, all found by id.
 * CustomKeyboard is created with the integer layout as its default, gains a named "Decimal"
 * layout, and registers the stock field with Decimal and the quantity field with the default.
 * Focus decides whether the keyboard shows and which layout it uses. Key codes sent through its
 * listener edit the focused field at the cursor, and DONE calls the enter callback.
 */
package com.velbetra.agent.Controls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velbetra.agent.forms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The order quantity keyboard as PPCOrderEdit sets it up: integer by default, decimal for stock. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class CustomKeyboardTest {

    /** Hands out the listener the keys call. */
    static class KeysView extends KeyboardView {
        /**
         * The view is built in code with no attribute set.
         */
        KeysView(Activity activity) {
            super(activity, null);
        }

        /**
         * Exposes the protected listener so key codes can be sent directly, without touch events
         * on the keys.
         */
        OnKeyboardActionListener listener() {
            return getOnKeyboardActionListener();
        }
    }

    @Test
    public void keysTypeIntoTheFocusedFieldWithItsLayoutAndEnterCallsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        EditText quantity = new EditText(activity);
        quantity.setId(R.id.order_item_quantity);
        EditText stock = new EditText(activity);
        stock.setId(R.id.outletStockEditText);
        KeysView keyboardView = new KeysView(activity);
        keyboardView.setId(R.id.order_keyboard);
        root.addView(quantity);
        root.addView(stock);
        root.addView(keyboardView);
        activity.setContentView(root);

        final int[] enters = {0};
        // The last argument runs on the enter key and counts calls in enters.
        CustomKeyboard keyboard = new CustomKeyboard(activity, R.id.order_keyboard, R.xml.keyboard_integer,
                () -> enters[0]++);
        keyboard.addKeyboardLayout("Decimal", R.xml.keyboard_decimal);
        keyboard.registerEditText(R.id.order_item_quantity);
        keyboard.registerEditText(R.id.outletStockEditText, "Decimal");
        // The keyboard stays hidden until a registered field takes focus.
        assertEquals(View.GONE, keyboardView.getVisibility());

        stock.requestFocus();
        assertEquals(View.VISIBLE, keyboardView.getVisibility());
        // The key count, 13 here against 12 for the integer layout, shows which XML layout is
        // loaded.
        assertEquals(13, keyboardView.getKeyboard().getKeys().size());
        // The same listener serves both fields after the layout changes, so it is fetched once.
        KeyboardView.OnKeyboardActionListener keys = keyboardView.listener();
        keys.onKey('1', null);
        keys.onKey('.', null);
        keys.onKey('5', null);
        assertEquals("1.5", stock.getText().toString());

        quantity.requestFocus();
        assertEquals(12, keyboardView.getKeyboard().getKeys().size());
        quantity.setText("12");
        // Cursor after "12": DELETE removes the "2" before it and "7" is inserted there, giving
        // "17".
        quantity.setSelection(2);
        keys.onKey(Keyboard.KEYCODE_DELETE, null);
        keys.onKey('7', null);
        assertEquals("17", quantity.getText().toString());
        // DONE runs the enter callback once and changes no text.
        keys.onKey(Keyboard.KEYCODE_DONE, null);
        assertEquals(1, enters[0]);
    }
}
