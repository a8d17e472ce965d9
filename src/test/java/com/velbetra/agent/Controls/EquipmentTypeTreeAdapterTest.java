/*
 * A five-node tree is built in InMemoryTreeStateManager and shown through EquipmentTypeTreeAdapter
 * on a TreeViewList. Clicking a parent reveals its direct children, and clicking it again hides
 * the whole subtree. Clicking a leaf checks its radio button, reports the node id through the
 * checked-change listener, and makes that node the selected one.
 */
package com.velbetra.agent.Controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Lib.TreeView.InMemoryTreeStateManager;
import Lib.TreeView.TreeBuilder;
import Lib.TreeView.TreeViewList;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.RadioButton;

import com.velbetra.agent.forms.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class EquipmentTypeTreeAdapterTest {

	@Test
	public void parentsExpandAndLeavesAreSelected() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// 0 (1 (2), 3), 4 as EquipmentSelect builds it: only top-level nodes start visible.
		InMemoryTreeStateManager<Integer> manager = new InMemoryTreeStateManager<Integer>();
		TreeBuilder<Integer> builder = new TreeBuilder<Integer>(manager);
		// Each pair is {id, level}, in depth-first order, so nodes 1 and 3 go under 0 and node 2
		// goes under 1.
		int[][] nodes = { { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 1 }, { 4, 0 } };
		for (int[] n : nodes) {
			builder.sequentiallyAddNextNode(n[0], n[1]);
			manager.getNode(n[0]).setCaption("Type " + n[0]);
			manager.getNode(n[0]).setVisible(n[1] == 0);
		}
		// The deepest level is 2 (node 2), so the adapter is given 3 as its level count.
		assertEquals(2, manager.getMaxLevel());

		TreeViewList list = new TreeViewList(activity);
		EquipmentTypeTreeAdapter adapter = new EquipmentTypeTreeAdapter(list, 0, manager, manager.getMaxLevel() + 1);
		list.setAdapter(adapter);
		// Only the visible nodes, 0 and 4, are counted.
		assertEquals(2, adapter.getCount());

		list.performItemClick(adapter.getView(0, null, list), 0, 0);
		// Expanding 0 shows its children 1 and 3 but not 2, because 1 is still collapsed.
		assertEquals("[0, 1, 3, 4]", manager.getVisibleList().toString());

		final Integer[] checked = new Integer[1];
		adapter.setOnCheckedChangeListener((button, isChecked) -> checked[0] = (Integer) button.getTag());
		// Node 3 is at index 2 of the visible list [0, 1, 3, 4].
		int leafPosition = adapter.getPosition(3);
		View leaf = adapter.getView(leafPosition, null, list);
		list.performItemClick(leaf, leafPosition, adapter.getItemId(leafPosition));
		// The view passed to the click is the one checked, so the adapter marks that same view.
		assertTrue(((RadioButton) leaf.findViewById(R.id.list_item_selection_button)).isChecked());
		assertEquals(Integer.valueOf(3), checked[0]);
		assertEquals(Integer.valueOf(3), adapter.getSelectedNode().getId());

		// Clicking the expanded parent hides its whole subtree again.
		list.performItemClick(adapter.getView(0, null, list), 0, 0);
		assertEquals("[0, 4]", manager.getVisibleList().toString());
	}
}
