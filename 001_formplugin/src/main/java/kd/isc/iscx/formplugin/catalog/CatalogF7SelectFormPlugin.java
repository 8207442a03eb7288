/*
 * Drives a catalog picker dialog with a tree of catalog types and catalogs and a grid of
 * selectable leaf-type catalogs. On creation it builds the tree from the types chosen by the show
 * parameters, loading "iscx_catalog" rows per type. Each node's data is cached as JSON in the page
 * cache under one key. A tree click refills the grid from the cached leaf-type entries under the
 * focused node's long number, and the save operation returns the chosen row's cached data to the
 * parent form. Clicks and save both read that cache and throw when it is empty.
 */
package kd.isc.iscx.formplugin.catalog;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.MenuResourceTypeUtil;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.CatalogType;

public class CatalogF7SelectFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

	/**
	 * Page cache key for a JSON object that maps each tree node id to its data (id, number, name,
	 * type, parent, long_number); the "$root" node is never stored there.
	 */
	private static final String PAGE_CACHE_NODES_KEY = "page_cache_nodes_key";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = this.getView().getControl("treeviewap");
		treeView.addTreeNodeClickListener(this);
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		initTree();
	}

	private void initTree() {
		// 获取页面树的值
		TreeView tree = this.getView().getControl("treeviewap");
		// The tree starts empty, but the page cache is not cleared; addNodeToCache replaces
		// entries that share an id.
		tree.deleteAllNodes();
		tree.setMulti(false); // 只能单独选择
		
		// The root has id "$root" and an empty parent and carries no data, so treeNodeClick
		// recognises it by its id.
		TreeNode root = new TreeNode("", "$root", ResManager.loadKDString("全部", "CatalogF7SelectFormPlugin_0", "isc-iscx-platform-formplugin", new Object[] {}));
		tree.addNode(root);
		tree.focusNode(root);
		// 加入按类型分组
		CatalogType[] catalogTypeArray = getCatalogType();

		for (CatalogType type : catalogTypeArray) {
			// Only top-level types get a synthetic node, keyed by type name so that catalogs whose
			// parent id is "0" can hang under it. Its long number is the upper-cased type name,
			// which the grid later uses as a prefix.
			if (type.parentType() == null) {
				TreeNode node = new TreeNode(root.getId(), type.name(), type.label());
				tree.addNode(node);
				Map<String, String> data = new HashMap<String, String>();
				data.put("id", type.name());
				data.put("number", type.name());
				data.put("name", type.label());
				data.put("type", type.name());
				data.put("parent", root.getId());
				data.put("long_number", type.name().toUpperCase());
				node.setData(data);
				this.addNodeToCache(node);
				tree.expand(type.name());
			}

			// Every type in the array, top-level or not, has its catalog rows loaded.
			addTreeNode(tree, type);
			
		}
		// Fills the grid once for the initial state; a null event is fine because treeNodeClick
		// reads the focus from the tree state.
		treeNodeClick(null);
	}
	
	/**
	 * A non-empty resType parameter wins and is mapped through MenuResourceTypeUtil. Otherwise a
	 * catalog parameter is expanded by findLeafPath, and with neither, every CatalogType is used.
	 */
	private CatalogType[] getCatalogType() {
		// 验证是否有指定的资源类型
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String resType = D.s(customParams.get("resType"));
		String catalog = D.s(customParams.get("catalog"));
		if(!StringUtil.isEmpty(resType)) {
			return MenuResourceTypeUtil.getMenuForCatalogType(resType, null);
		} else if(StringUtil.isEmpty(resType) && !StringUtil.isEmpty(catalog)) {
			List<CatalogType> types = new ArrayList<CatalogType>();
			// valueOf throws IllegalArgumentException if the catalog parameter names no
			// CatalogType constant.
			this.findLeafPath(types, CatalogType.valueOf(catalog));
			CatalogType[] tsArray = new CatalogType[types.size()];
			return types.toArray(tsArray);
		} else {
			return CatalogType.values();
		}
	}

	/**
	 * Collects types depth-first. A leaf start yields only itself; otherwise each non-leaf
	 * descendant is added before its subtree and leaves are added when reached, while the start
	 * type is left out. For example, A with child B and B's leaf child C gives [B, C].
	 */
	private void findLeafPath(List<CatalogType> types, CatalogType type) {
	    if(type.isLeaf()) {
	        types.add(type);
	        return;
	    }
	    for(CatalogType t : CatalogType.values()) {
	        if(t.parentType() == type) {
	            if(!t.isLeaf()) {
	                types.add(t);
	            }
	            findLeafPath(types, t);
	        }
	    }
	}

	private void addTreeNode(TreeView tree, CatalogType type) {
		QFilter qFilter = buildFilter(type);
		// Rows are loaded sorted by priority and added to the tree in that order.
		DynamicObject[] catalogs = BusinessDataServiceHelper.load("iscx_catalog", "id, number, name, type, parent, long_number", new QFilter[] { qFilter }, "priority");
		for (DynamicObject c : catalogs) {
			String parentId = "";
			// Top-level catalogs (parent id "0") go under the node named by the type being loaded;
			// all others go under their parent catalog's id.
			if("0".equals(c.getString("parent_id"))) {
				parentId = type.name();
			} else {
				parentId = c.getString("parent_id");
			}
			String id = D.s(c.getPkValue());
			
			 TreeNode node = new TreeNode(parentId, id, c.getString("name"));
			
			 tree.addNode(node);
			 Map<String, String> data = new HashMap<String, String>();
			 data.put("id", id);
			 data.put("number", c.getString("number"));
			 data.put("name", c.getString("name"));
			 data.put("type", c.getString("type"));
			 // The cached parent mirrors the tree: the row's type for a top-level row, otherwise
			 // its parent id.
			 data.put("parent", c.getLong("parent_id") == 0l ? c.getString("type") : c.getString("parent_id"));
			 data.put("long_number", c.getString("long_number"));
			 node.setData(data);
			 this.addNodeToCache(node);
		}
	}

	private QFilter buildFilter(CatalogType type) {
		QFilter qFilter = new QFilter("type", "=", type.name());

		String longNumberFilter = D.s(this.getView().getFormShowParameter().getCustomParam("long_number_filter"));
		// A long-number filter narrows the type condition, so each type's pass loads only its
		// own matching rows.
		if(longNumberFilter != null) {
			qFilter = qFilter.and(new QFilter("long_number", "like", longNumberFilter));
		}
		
		return qFilter;
	}
	
	/**
	 * Reads the whole cached JSON, adds or replaces this node's entry, and writes the full map
	 * back.
	 */
	private void addNodeToCache(TreeNode node) {
		Map<String, Object> nodes = null;
		String pagecache = this.getPageCache().get(PAGE_CACHE_NODES_KEY);
		if(StringUtil.isEmpty(pagecache)) {
			nodes = new LinkedHashMap<String, Object>();
		} else {
			nodes = (Map<String, Object>)Json.toObject(pagecache);
		}
		
		nodes.put(node.getId(), node.getData());
		this.getPageCache().put(PAGE_CACHE_NODES_KEY, Json.toString(nodes));
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// The event is not read; the tree's focused node decides what is listed.
		String focusNodeId = this.getFocusNodeId();
		Map<String, Object> focusData = this.takeTreeNodeData(focusNodeId);
		List<Map<String, Object>> leaves;
		// For the root, every cached leaf-type node is listed; focusData is null here because
		// "$root" is never cached.
		if("$root".equals(focusNodeId)) {
			leaves = this.takeChildrenLeavesByLongNumber(null);
		} else {
			// Otherwise leaves are matched by long-number prefix, so a focus of "FOO" lists every
			// leaf-type node whose long number starts with "FOO".
			leaves = this.takeChildrenLeavesByLongNumber(D.s(focusData.get("long_number")));
		}
		
		// With no leaves below a node, the grid holds only that node, and only if the node is
		// itself a leaf type. When the root has no leaves, the else branch runs and the grid is
		// simply cleared.
		if(leaves.isEmpty() && focusData != null) {
			DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			entryentity.clear();
			if(CatalogType.valueOf(D.s(focusData.get("type"))).isLeaf()) {
				this.addNewEntry(entryentity, focusData);
			}
			
		}
		else {
			DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			entryentity.clear();
			for(Map<String, Object> data : leaves) {
				this.addNewEntry(entryentity, data);
			}
		}
		
		// Pushes the rebuilt rows to the client, then expands the focused node.
		this.getView().updateView("entryentity");
		TreeView tree = this.getView().getControl("treeviewap");
		tree.expand(focusNodeId);
	}
	
	private void addNewEntry(DynamicObjectCollection entryentity, Map<String, Object> data) {
		DynamicObject entry = entryentity.addNew();
		entry.set("id", data.get("id"));
		entry.set("name", data.get("name"));
		entry.set("number", data.get("number"));
		entry.set("type", data.get("type"));
		
		// The path is the catalog names for the long number joined by " / ", and the last three
		// characters drop the trailing separator. For example, ["A","B"] gives "A / B / " and then
		// "A / B".
		List<String> paths = ResourceEditorUtil.getCatalogPathByLongNumber(D.s(data.get("long_number")));
		StringBuilder path = new StringBuilder();
		for(String p : paths) {
			path.append(p).append(" / ");
		}
		
		entry.set("path", path.substring(0, path.length() - 3));
	}
	
	/**
	 * An unknown id gives null; an empty cache raises IscBizException.
	 */
	private Map<String, Object> takeTreeNodeData(String nodeid) {
		String json = this.getView().getPageCache().get(PAGE_CACHE_NODES_KEY);
		if(!StringUtil.isEmpty(json)) {
			Map<String, Object> map = (Map<String, Object>)Json.toObject(json);
			return (Map<String, Object>)map.get(nodeid);
		}
		
		throw new IscBizException(ResManager.loadKDString("获取不到资源目录数据，请先维护资源目录", "CatalogF7SelectFormPlugin_1", "isc-iscx-platform-formplugin", new Object[] {}));
	}
	
	private List<Map<String, Object>> takeChildrenLeavesByLongNumber(String longNumber) {
		String json = this.getView().getPageCache().get(PAGE_CACHE_NODES_KEY);
		List<Map<String, Object>> nodes = new LinkedList<Map<String, Object>>();
		if(!StringUtil.isEmpty(json)) {
			Map<String, Object> map = (Map<String, Object>)Json.toObject(json);
			for(Map.Entry<String, Object> entry : map.entrySet()) {
				Map<String, Object> data = (Map<String, Object>)entry.getValue();
				// A null longNumber means no prefix, so every leaf-type node is taken.
				if(longNumber == null && CatalogType.valueOf(D.s(data.get("type"))).isLeaf()) {
					nodes.add(data);
				} else if(CatalogType.valueOf(D.s(data.get("type"))).isLeaf() && D.s(data.get("long_number")).startsWith(longNumber)) {
					nodes.add(data);
				}
			}
			return nodes;
		}
		
		throw new IscBizException(ResManager.loadKDString("获取不到资源目录数据，请先维护资源目录", "CatalogF7SelectFormPlugin_1", "isc-iscx-platform-formplugin", new Object[] {}));
	}

	private String getFocusNodeId() {
		TreeView tree = this.getView().getControl("treeviewap");
		return tree.getTreeState().getFocusNodeId();
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Only save is handled: it checks that a row is selected, takes the first selected row,
		// and requires it to be a leaf type.
		if(args.getOperateKey().equals("save")) {
			EntryGrid grid = (EntryGrid)this.getControl("entryentity");
			int[] selectRows = grid.getSelectRows();
			if(selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条[公共资源/模块/解决方案]数据", "CatalogF7SelectFormPlugin_2", "isc-iscx-platform-formplugin", new Object[] {}));
				return;
			}
			
			DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			DynamicObject select = entry.get(selectRows[0]);
			// An id of "0" gets the type-selection tip without any cache lookup.
			if(select.getString("id").equals("0")) {
				//节点
				this.getView().showTipNotification(ResManager.loadKDString("请选择类型是[公共资源/模块/解决方案]的数据", "CatalogF7SelectFormPlugin_3", "isc-iscx-platform-formplugin", new Object[] {}));
				return;
			} else {
				// The data returned is the cached map for the row's id rather than the grid row,
				// so it also carries parent and long_number.
				Map<String, Object> data = this.takeTreeNodeData(select.getString("id"));
				if(CatalogType.valueOf(D.s(data.get("type"))).isLeaf()){
					this.getView().returnDataToParent(data);
					this.getView().close();
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("请选择类型是[公共资源/模块/解决方案]的数据", "CatalogF7SelectFormPlugin_3", "isc-iscx-platform-formplugin", new Object[] {}));					
				}
			}
		}
	}
	
	
}
