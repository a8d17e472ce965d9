/*
 * QuickActionDropDown is checked inside a Robolectric activity. Items added before show() appear
 * as rows under R.id.tracks. Clicking an item that has a listener runs it and dismisses the menu,
 * while an item without a listener does nothing. Showing the menu a second time does not duplicate
 * its rows.
 */
package Lib.QuickActions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class QuickActionDropDownTest {

	@Test
	public void showsItemsAndRunsThePickedOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout anchor = new FrameLayout(activity);
		activity.setContentView(anchor);

		// The menu is anchored to the layout set as the activity's content just above.
		QuickActionDropDown menu = new QuickActionDropDown(anchor);
		final Object[] picked = new Object[1];
		ActionItem store = new ActionItem();
		store.setTitle("Store 2");
		store.setTag("WH2");
		store.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener receives the entry's view, whose tag is the ActionItem itself, so
				// the item's own tag "WH2" is read from it.
				picked[0] = ((ActionItem) v.getTag()).getTag();
			}
		});
		ActionItem inert = new ActionItem();
		inert.setTitle("No action");
		menu.addActionItem(store);
		menu.addActionItem(inert);
		menu.setDividerHeight(1);
		final boolean[] dismissed = new boolean[1];
		menu.setOnDismissListener(() -> dismissed[0] = true);

		menu.show();
		// The window field is read directly, since the test shares the menu's package.
		assertTrue(menu.window.isShowing());

		ViewGroup tracks = (ViewGroup) menu.window.getContentView().findViewById(R.id.tracks);
		assertEquals(2, tracks.getChildCount());
		// Each entry sits in the divider wrapper, after the divider strip.
		View storeView = ((ViewGroup) tracks.getChildAt(0)).getChildAt(1);
		View inertView = ((ViewGroup) tracks.getChildAt(1)).getChildAt(1);
		assertEquals("Store 2", ((TextView) storeView.findViewById(R.id.title)).getText().toString());

		// performClick returns false because no click listener is set, and the menu stays open.
		assertFalse(inertView.performClick());
		assertTrue(menu.window.isShowing());

		storeView.performClick();
		assertEquals("WH2", picked[0]);
		// Clicking the picked entry also dismisses the window, which fires the dismiss listener.
		assertTrue(dismissed[0]);
	}

	@Test
	public void showingTheMenuAgainListsEachItemOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout anchor = new FrameLayout(activity);
		activity.setContentView(anchor);

		QuickActionDropDown menu = new QuickActionDropDown(anchor);
		ActionItem first = new ActionItem();
		first.setTitle("Store 1");
		ActionItem second = new ActionItem();
		second.setTitle("Store 2");
		menu.addActionItem(first);
		menu.addActionItem(second);

		menu.show();
		// Two rows after dismiss and a second show, not four, shows the items are not appended
		// again.
		menu.dismiss();
		menu.show();

		ViewGroup tracks = (ViewGroup) menu.window.getContentView().findViewById(R.id.tracks);
		assertEquals(2, tracks.getChildCount());
	}
}
