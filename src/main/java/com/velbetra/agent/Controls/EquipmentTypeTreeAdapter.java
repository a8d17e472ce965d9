/*
 * A tree-list adapter that puts a radio button on each row and keeps at most one node selected
 * across the whole tree, tracked by selectedId, where -1 means none. updateView binds each row,
 * new or recycled, and checks its button only if the row matches selectedId. The shared
 * onCheckedChange listener records a new selection, unchecks the previously selected row if it is
 * on screen, and forwards the event to an outside listener. Clicking a leaf row selects it, while
 * clicks on rows with children go to the base adapter.
 */
package com.velbetra.agent.Controls;

import Lib.TreeView.AbstractTreeViewAdapter;
import Lib.TreeView.InMemoryTreeStateManager;
import Lib.TreeView.TreeNodeInfo;
import Lib.TreeView.TreeStateManager;
import Lib.TreeView.TreeViewList;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velbetra.agent.forms.R;

public class EquipmentTypeTreeAdapter extends AbstractTreeViewAdapter<Integer> {
    private final CompoundButton.OnCheckedChangeListener onCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Unchecks are ignored, and so are the programmatic setChecked calls made while rows
            // are bound.
            if (!internalCheckedChanging && isChecked) {
                Integer id = (Integer) buttonView.getTag();
                if (selectedId >= 0 && (id != selectedId)) {
                    int oldPosition = getPosition(selectedId);
                    // Only a row on screen has a view to uncheck; a row off screen gets the right
                    // state when it is next bound. For example, with first visible position 5 and
                    // the old selection at 7, the child at index 2 is unchecked.
                    if (oldPosition >= treeViewList.getFirstVisiblePosition() && oldPosition <= treeViewList.getLastVisiblePosition()) {
                        View v = treeViewList.getChildAt(oldPosition - treeViewList.getFirstVisiblePosition());
                        if (v != null) {
                            View rb = v.findViewById(R.id.list_item_selection_button);
                            if (rb != null) {
                                ((RadioButton) rb).setChecked(false);
                                rb.invalidate();
                            }
                            v.invalidate();
                        }
                    }
                }
                selectedId = id;
                if (externalOnCheckChangedListener != null)
                    externalOnCheckChangedListener.onCheckedChanged(buttonView, isChecked);
            }
        }
    };

    public TreeNodeInfo<Integer> getSelectedNode() {
        // Returns null when nothing is selected.
        return selectedId == -1 ? null : getManager().getNodeInfo(selectedId);
    }

    public TreeStateManager<Integer> getTreeManager() {
        return getManager();
    }

    private CompoundButton.OnCheckedChangeListener externalOnCheckChangedListener = null;

    private boolean internalCheckedChanging = false;

    private int selectedId;

    public EquipmentTypeTreeAdapter(TreeViewList treeViewList, int selectedId, InMemoryTreeStateManager<Integer> tree, int numberOfLevels) {
        super(treeViewList, tree, numberOfLevels);
        this.selectedId = selectedId;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {
        externalOnCheckChangedListener = l;
    }

    @Override
    public View getNewChildView(TreeNodeInfo<Integer> treeNodeInfo) {
        LinearLayout viewLayout = (LinearLayout) LayoutInflater.from(treeViewList.getContext()).inflate(R.layout.equipment_type_tree_item, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    private String getDescription(int id) {
        // Captions come from the in-memory manager, so the manager must be of that type.
        return ((InMemoryTreeStateManager<Integer>) getManager()).getNode(id).getCaption();
    }

    @Override
    public View updateView(View view, TreeNodeInfo<Integer> treeNodeInfo) {
        LinearLayout viewLayout = (LinearLayout) view;
        TextView descriptionView = (TextView) viewLayout
                .findViewById(R.id.list_item_description);
        descriptionView.setText(getDescription(treeNodeInfo.getId()));

        final RadioButton rb = (RadioButton) viewLayout
                .findViewById(R.id.list_item_selection_button);
        rb.setTag(treeNodeInfo.getId());
        rb.setVisibility(View.VISIBLE);

        // A recycled button still carries the listener, so without this flag the setChecked below
        // would be reported as a user choice.
        internalCheckedChanging = true;

        rb.setChecked(treeNodeInfo.getId() == selectedId);
        rb.setOnCheckedChangeListener(onCheckedChange);

        internalCheckedChanging = false;

        return viewLayout;
    }

    @Override
    public void handleItemClick(View view, Object id) {
        Integer intId = (Integer) id;
        TreeNodeInfo<Integer> info = getManager().getNodeInfo(intId);
        // Clicking a leaf acts like clicking its radio button. A RadioButton that is already
        // checked stays checked, so clicking the selected leaf changes nothing.
        if (info.isWithChildren()) {
            super.handleItemClick(view, id);
        } else {
            ViewGroup vg = (ViewGroup) view;
            RadioButton cb = (RadioButton) vg.findViewById(R.id.list_item_selection_button);
            cb.performClick();
        }
    }

    @Override
    public long getItemId(int i) {
        // Row ids are tree node ids, the same values that selectedId holds.
        return this.getTreeId(i);
    }
}
