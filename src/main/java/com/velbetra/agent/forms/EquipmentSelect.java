/*
 * Builds an equipment-type tree from two data items, one listing all nodes with TreeId and OwnerId
 * and one listing the root TreeIds, and shows it through a tree adapter. Checking a node stores
 * that node's TreeId in the form context and refreshes the equipment grid. Choosing a grid row
 * copies its key into the form context and returns.
 */
package com.velbetra.agent.forms;

import Common.CmnUtil;

import Lib.TreeView.InMemoryTreeNode;
import Lib.TreeView.InMemoryTreeStateManager;
import Lib.TreeView.TreeBuilder;
import Lib.TreeView.TreeNodeInfo;
import Lib.TreeView.TreeViewList;

import SyncClient.LogHelper;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetra.agent.Controls.EquipmentTypeTreeAdapter;
import com.velbetra.agent.Controls.GridControls.Grid.Grid;
import com.velbetra.agent.DataItem.ColumnInfo;
import com.velbetra.agent.DataItem.DataItem;
import com.velbetra.agent.DataItem.DataKey;
import com.velbetra.agent.FormEngine.FormElement;

import java.util.ArrayList;
import java.util.HashMap;

public class EquipmentSelect extends MnBaseForm {

	//
	// Ресурсы формы
	//
	
	private TreeViewList tree;
	private Grid dataGrid;
	private TextView wareFilterCaption;
	private EditText wareFilter;
	private CheckBox chkByGroup;
	private Button btnApplyEquipmentFilter;
	private DataItem diEquipTree;
	

	private final InMemoryTreeStateManager<Integer> manager = new InMemoryTreeStateManager<Integer>();
	private final TreeBuilder<Integer> treeBuilder = new TreeBuilder<Integer>(manager);
	private EquipmentTypeTreeAdapter eqTypeAdapter;
	
	public EquipmentSelect() {
		this.layoutId = R.layout.equipment_select;
	}
	
	/**
	 * Protected names of the data items that supply all tree nodes and the root nodes, so a
	 * subclass can read a different tree.
	 */
	protected String treeNodesMethod = "Tree.EquipmentTree";
	protected String treeRootMethod = "Tree.EquipmentTreeRoot";
	
	//
	// Переопределяемые методы
	// 

	@Override
	public void onResolveView() {
		dataGrid = (Grid)findViewById(R.id.grid);
		tree = (TreeViewList)this.findViewById(R.id.equipTypesTree);
		wareFilterCaption = (TextView)findViewById(R.id.wareFilterCaption);
		wareFilter = (EditText)findViewById(R.id.wareFilter);
		chkByGroup = (CheckBox)findViewById(R.id.chkByGroup);
		btnApplyEquipmentFilter = (Button)findViewById(R.id.btnApplyEquipmentFilter);
		
		// Defaults UseTree to 1 only when no earlier value exists in the context.
		if (formContext.get("UseTree") == null)
			formContext.set("UseTree", 1);
		
		try {
			buildTree();
			applyTreeToContext();
		} catch (Exception ex) {
			CmnUtil.showAlertMessage(this, ex.toString());
			LogHelper.ExceptionWrite(ex);
		}
	}
	
	//
	// Построение дерева
	// 
	
	private void buildTree() throws Exception {
		diEquipTree = this.formContext.getDataItem(treeNodesMethod);
		diEquipTree.refresh();
		
		manager.clear();

		// Буферизуем все элементы дерева
		ArrayList<InMemoryTreeNode<Integer>> nodeCollection = new ArrayList<InMemoryTreeNode<Integer>>();
		HashMap<String, ArrayList<Integer>> htOwnerId = new HashMap<String, ArrayList<Integer>>();
		HashMap<String, Integer> htTreeId = new HashMap<String, Integer>();
		
		String captionColumn = "TreeName";
		// Column 0 is taken as the caption even if hidden, and the first visible column replaces
		// it and stops the scan: with hidden TreeId, hidden OwnerId and visible TreeName, TreeName
		// is used. With no columns the default TreeName stays.
		for (int i = 0; i < diEquipTree.getColumnCount(); i++) {
			ColumnInfo columnInfo = diEquipTree.getColumnInfo(i);
			if (columnInfo != null && (i == 0 || !columnInfo.IsHidden)) {
				captionColumn = columnInfo.Name;
				if (!columnInfo.IsHidden)
					break;
			}
		}
		
		String treeId, ownerId;
		for (int i = 0; i < diEquipTree.getRowsCount(); i++) {
			// Each node's id is its row index in diEquipTree; applyTreeToContext relies on this to
			// read the selected node's TreeId.
			InMemoryTreeNode<Integer> node = new InMemoryTreeNode<Integer>(i, null, 0, true);
			treeId = (diEquipTree.getField("TreeId", i) == null) ? CmnUtil.EmptyString : diEquipTree.getField("TreeId", i).toString();
			ownerId = (diEquipTree.getField("OwnerId", i) == null) ? CmnUtil.EmptyString : diEquipTree.getField("OwnerId", i).toString();
			
			String caption = (diEquipTree.getField(captionColumn, i) == null) ? CmnUtil.EmptyString : diEquipTree.getField(captionColumn, i).toString();
			node.setCaption(caption);
			nodeCollection.add(node);
			
			// Links parents and children in one pass whatever the row order: htTreeId maps each
			// seen TreeId to its node index, and htOwnerId holds nodes still waiting for a parent.
			// Row 0 (TreeId 5, OwnerId 2) waits under "2"; row 1 (TreeId 2) then adopts it here.
			if (htOwnerId.get(treeId) != null) {
				for (Integer childNode : htOwnerId.get(treeId)) {
					node.add(nodeCollection.get(childNode));
				}
				htOwnerId.remove(treeId);
			}

			if (htTreeId.get(ownerId) != null) {
				nodeCollection.get(htTreeId.get(ownerId)).add(node);
			} else {
				ArrayList<Integer> items;
				if (htOwnerId.get(ownerId) == null)
					items = new ArrayList<Integer>();
				else
					items = htOwnerId.get(ownerId);
				
				items.add(nodeCollection.size() - 1);
				htOwnerId.put(ownerId, items);
			}
			
			// A repeated TreeId overwrites the earlier entry, so later children attach to the
			// later node.
			htTreeId.put(treeId, nodeCollection.size() - 1);
		}
		
		DataItem diTreeRoot = this.formContext.getDataItem(treeRootMethod);
		diTreeRoot.refresh();

		for (int i = 0; i < diTreeRoot.getRowsCount(); i++) {
			treeId = diTreeRoot.getField("TreeId", i).toString();
			// Roots missing from the node list are skipped.
			if (htTreeId.get(treeId) != null)
				addNodeToTree(nodeCollection.get(htTreeId.get(treeId)), treeBuilder, manager, 0);
		}
		
		int selectedId = -1;
		if (manager.getChildren(null).size() > 0)
			selectedId = manager.getChildren(null).get(0);
		
		// A tree with roots but no children gives level 0, so the adapter gets 1; one level of
		// children gives 2.
		int curLevel = manager.getMaxLevel();
		if (curLevel < 0) curLevel = 0;
		
		eqTypeAdapter = new EquipmentTypeTreeAdapter(tree, selectedId, manager, curLevel + 1);
		eqTypeAdapter.setOnCheckedChangeListener(onCheckedChange);
		tree.setAdapter(eqTypeAdapter);
	}
	
	/**
	 * Walks depth-first, giving each node its depth as level; only level-0 nodes start visible.
	 */
	private void addNodeToTree(InMemoryTreeNode<Integer> node, TreeBuilder<Integer> treeBuilder, InMemoryTreeStateManager<Integer> manager, int level)
	{
		node.setLevel(level);
		treeBuilder.sequentiallyAddNextNode(node.getId(), level);
		manager.getNode(node.getId()).setCaption(node.getCaption());
		manager.getNode(node.getId()).setVisible(level == 0);

		if ((node.getChildrenListSize() > 0)) {
			for (InMemoryTreeNode<Integer> nextNode : node.getChildren()) {
				addNodeToTree(nextNode, treeBuilder, manager, level + 1);
			}
		}
	}
	
	private void applyTreeToContext() {
		TreeNodeInfo<Integer> tni = eqTypeAdapter.getSelectedNode();
		int id = tni.getId();
		// A negative or out-of-range id, such as -1 from an empty tree, leaves TreeId in the
		// context unchanged.
		if (id >= 0 && id < diEquipTree.getRowsCount())
			formContext.set("TreeId", diEquipTree.getField("TreeId", id));
	}
	
	//
	// Обработчики событий
	// 
	
	private final CompoundButton.OnCheckedChangeListener onCheckedChange = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// Unchecking does nothing; only a newly checked node updates TreeId and reloads the
			// grid.
			if (isChecked) {
			applyTreeToContext();
				try {
					dataGrid.refresh();
				} catch (Exception ex) {
					CmnUtil.showAlertMessage(EquipmentSelect.this, ex.toString());
					LogHelper.ExceptionWrite(ex);
				}
			}
		}
	};
	
	public void onEquipmentSelect(FormElement fe) throws Exception {
		FormElement grid = formManager.getElementByName("dataGrid");
		DataItem datGrdItm = grid.getDataItem();
		DataKey selRow = datGrdItm.getRowAsKey();
		// The key of the grid's current row replaces the form context key before the form returns.
		formContext.setKey(selRow);
		
		returnSuccess();
	}
}
