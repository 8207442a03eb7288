/*
 * Runs a selection dialog that pairs a catalog tree with a resource list and hands the chosen
 * resource back to the opener. On creation the tree is built from the catalog types implied by the
 * "filters" custom parameter, and each catalog's data is cached as JSON in the page cache. The
 * list starts with only the parameter filter. Tree clicks and search text then narrow the list by
 * ANDing their own condition onto that filter. Confirming or double-clicking returns id, number,
 * name and customData to the parent. The new button opens a creation form only for leaf catalogs
 * and refreshes the list when it closes.
 */
package kd.isc.iscx.formplugin.res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceType;

public class ResourceSelectFormPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeClickListener
		, HyperLinkClickListener, ListRowClickListener, SetFilterListener {
	/**
	 * Page-cache key for a JSON map from tree node id (catalog primary key as string) to that
	 * catalog's id, type, name, parentId and long_number; only catalog nodes are stored, never the
	 * root or catalog-type nodes.
	 */
	private static final String PAGE_CACHE_NODES_KEY = "page_cache_nodes_key";

	@Override
	public void registerListener(EventObject e) {
		TreeView treeView = this.getView().getControl("treeviewap");
		treeView.addTreeNodeClickListener(this);
		BillList billList = this.getControl("billlistap");
		billList.addHyperClickListener(this);
		billList.addListRowDoubleClickListener(this);
		billList.addSetFilterListener(this);
		Search search = this.getControl("searchap");
		search.addEnterListener(this);
		addClickListeners("new_btn");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The tree must be built first, because getNodeData below reads the cache that initTree
		// fills.
		this.initTree();
		BillList billList = this.getControl("billlistap");
		billList.setFilter(buildQFilterFromParameter());
		billList.refresh();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		this.getView().setVisible(D.x(customParams.get("showAddButton")), "no_i_wantto", "new_btn");
		String editResId = D.s(customParams.get("editResId"));
		if (!StringUtil.isEmpty(editResId)) {
			DynamicObject res = BusinessDataServiceHelper.loadSingle(editResId, "iscx_resource");
			// Returns null when the resource's catalog has no node in this tree, for example when
			// its type was excluded by the filters, and in that case nothing is focused or
			// selected.
			Map<String, Object> nodeData = this.getNodeData(res.getString("catalog_id"));
			if (nodeData != null) {
				TreeView tree = this.getView().getControl("treeviewap");
				tree.focusNode(new TreeNode("", D.s(nodeData.get("id")), D.s(nodeData.get("name"))));
				// treeNodeClick reads the focus id just set, so the list is narrowed to this
				// catalog before its rows are scanned for the resource to preselect.
				this.treeNodeClick(null);
				ListSelectedRowCollection selectedRows = billList.getCurrentListAllRowCollection();
				for (int i = 0; i < selectedRows.size(); i++) {
					ListSelectedRow row = selectedRows.get(i);
					if (editResId.equals(D.s(row.getPrimaryKeyValue()))) {
						billList.selectRows(i, true);
						this.getView().updateView("billlistap");
					}
				}
			}
		}

	}

	/**
	 * ANDs every "filters" entry as property, comparison and value into one condition, so two
	 * entries such as type.number in a list and another field equal to 1 become a single QFilter.
	 * It returns null when the list is empty, and each call builds new objects so callers can add
	 * conditions freely.
	 */
	private QFilter buildQFilterFromParameter() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		List<Map<String, Object>> filters = (List<Map<String, Object>>) customParams.get("filters");
		QFilter qFilter = null;
		for (Map<String, Object> f : filters) {
			if (qFilter == null) {
				qFilter = new QFilter(D.s(f.get("property")), D.s(f.get("cp")), f.get("value"));
			} else {
				qFilter.and(new QFilter(D.s(f.get("property")), D.s(f.get("cp")), f.get("value")));
			}
		}
		return qFilter;
	}

	/**
	 * The root node "$root" is added and focused first. Only types with no parentType get a node
	 * of their own, keyed by the enum name, while every type's catalogs are loaded by addTreeNode.
	 */
	private void initTree() {
		TreeView tree = this.getView().getControl("treeviewap");
		tree.deleteAllNodes();
		tree.setMulti(false);
		TreeNode root = new TreeNode("", "$root", ResManager.loadKDString("全部", "ResourceSelectFormPlugin_0", "isc-iscx-platform-formplugin"));
		tree.addNode(root);
		tree.focusNode(root);

		CatalogType[] catalogTypeArray = this.getCatalogType();
		for (CatalogType type : catalogTypeArray) {
			if (type.parentType() == null) {
				TreeNode node = new TreeNode(root.getId(), type.name(), type.label());
				tree.addNode(node);
				tree.expand(type.name());
			}
			this.addTreeNode(tree, type);
		}
	}

	/**
	 * Returns every catalog type when there are no filters. Otherwise only entries on
	 * "type.number" count, each listed resource type number is mapped to catalog types, and the
	 * LinkedHashSet drops duplicates while keeping first-seen order. Filters without a type.number
	 * entry give an empty array, so the tree shows only the root.
	 */
	private CatalogType[] getCatalogType() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		List<Map<String, Object>> filters = (List<Map<String, Object>>) customParams.get("filters");
		if (filters.isEmpty()) {
			return CatalogType.values();
		} else {
			Set<CatalogType> catalogTypeSet = new LinkedHashSet<>();
			for (Map<String, Object> f : filters) {
				if ("type.number".equals(f.get("property"))) {
					Object value = f.get("value");
					if (value instanceof List<?>) {
						List<String> types = (List<String>) value;
						for (String t : types) {
							CatalogType[] ct = MenuResourceTypeUtil.getMenuForCatalogType(t, null);
							catalogTypeSet.addAll(Arrays.asList(ct));
						}
					} else {
						// The type filter must use an in-list comparison whose value is a List,
						// and any other value stops the dialog here.
						throw new IscBizException(ResManager.loadKDString("您选择的字段的过滤条件不是【在...中】，请检查元数据", "ResourceSelectFormPlugin_1", "isc-iscx-platform-formplugin"));
					}
				}
			}
			return catalogTypeSet.toArray(new CatalogType[catalogTypeSet.size()]);
		}
	}

	private void addTreeNode(TreeView tree, CatalogType type) {
		QFilter qFilter = new QFilter("type", "=", type.name());
		// Catalogs of the type are loaded in priority order, which sets sibling order in the tree.
		DynamicObject[] catalogs = BusinessDataServiceHelper.load("iscx_catalog", "type,name,parent,long_number", new QFilter[]{qFilter}, "priority");
		for (DynamicObject c : catalogs) {
			String parentId = c.getString("parent_id");
			// A parent_id of "0" marks a top-level catalog, which is hung under the node named
			// after its catalog type.
			if ("0".equals(parentId)) {
				parentId = type.name();
			}
			String id = D.s(c.getPkValue());
			String name = c.getString("name");
			TreeNode node = new TreeNode(parentId, id, name);
			tree.addNode(node);
			this.addNodeToCache(node, c);
		}
	}

	/**
	 * Parses the whole cached JSON map, adds one entry and writes it all back, so each catalog
	 * costs a full round trip through the string cache.
	 */
	private void addNodeToCache(TreeNode node, DynamicObject c) {
		Map<String, Object> nodes = null;
		String pagecache = this.getPageCache().get(PAGE_CACHE_NODES_KEY);
		if (StringUtil.isEmpty(pagecache)) {
			nodes = new LinkedHashMap<>();
		} else {
			nodes = (Map<String, Object>) Json.toObject(pagecache);
		}
		Map<String, Object> data = new HashMap<>();
		data.put("id", c.getString("id"));
		data.put("type", c.getString("type"));
		data.put("name", c.getString("name"));
		data.put("parentId", c.get("parent_id"));
		data.put("long_number", c.getString("long_number"));
		nodes.put(node.getId(), data);
		this.getPageCache().put(PAGE_CACHE_NODES_KEY, Json.toString(nodes));
	}

	/**
	 * Returns null when nothing is cached or the id is unknown, which is how the root and
	 * catalog-type nodes are told apart from catalogs.
	 */
	private Map<String, Object> getNodeData(String nodeId) {
		String pagecache = this.getView().getPageCache().get(PAGE_CACHE_NODES_KEY);
		if (StringUtil.isEmpty(pagecache)) {
			return null;
		}
		Map<String, Object> nodes = (Map<String, Object>) Json.toObject(pagecache);
		return (Map<String, Object>) nodes.get(nodeId);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String focusNodeId = this.getFocusNodeId();
		Map<String, Object> nodeData = this.getNodeData(focusNodeId);
		if ("$root".equals(focusNodeId)) {
			this.updateResourceList(null);
		} else if (nodeData == null) {
			this.updateResourceList(focusNodeId.toUpperCase());
		} else {
			this.updateResourceList(D.s(nodeData.get("long_number")));
		}
		TreeView tree = this.getView().getControl("treeviewap");
		tree.expand(focusNodeId);
	}

	/**
	 * An empty or null long number leaves only the parameter filter. Clearing the selection keeps
	 * btnok from returning a row that the new filter hides.
	 */
	private void updateResourceList(String longNumber) {
		QFilter qFilter = buildQFilterFromParameter();
		if (!StringUtil.isEmpty(longNumber)) {
			QFilter longNumberFilter = new QFilter("catalog.long_number", "like", longNumber + "%");
			if (qFilter == null) {
				qFilter = longNumberFilter;
			} else {
				qFilter.and(longNumberFilter);
			}
		}
		BillList billList = this.getControl("billlistap");
		billList.clearSelection();
		billList.setFilter(qFilter);
		billList.refresh();
	}

	/**
	 * Only a cached catalog whose CatalogType is a leaf qualifies, so the root and type nodes
	 * always answer false.
	 */
	private boolean isLeaf(String focusNodeId) {
		Map<String, Object> nodeData = this.getNodeData(focusNodeId);
		if (nodeData == null) {// root or catalog type node
			return false;
		}
		CatalogType type = CatalogType.valueOf(D.s(nodeData.get("type")));
		return type.isLeaf();
	}

	private String getFocusNodeId() {
		TreeView tree = this.getView().getControl("treeviewap");
		return tree.getTreeState().getFocusNodeId();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		// Only the first selected row is returned, even when several are selected.
		if ("btnok".equals(key)) {
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "ResourceSelectFormPlugin_2", "isc-iscx-platform-formplugin"));
				return;
			}
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Map<String, Object> returnData = new HashMap<>();
			returnData.put("id", selectedRows.get(0).getPrimaryKeyValue());
			returnData.put("number", selectedRows.get(0).getNumber());
			returnData.put("name", selectedRows.get(0).getName());
			returnData.put("customData", customParams.get("customData"));
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		if ("number".equals(e.getFieldName())) {
			Object pk = ((BillListHyperLinkClickEvent) e).getCurrentRow().getPrimaryKeyValue();
			ResourceEditorUtil.openResourceViewer(D.l(pk), this);
		}
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		ListSelectedRow row = evt.getCurrentListSelectedRow();
		Map<String, Object> returnData = new HashMap<>();
		returnData.put("id", row.getPrimaryKeyValue());
		returnData.put("number", row.getNumber());
		returnData.put("name", row.getName());
		returnData.put("customData", customParams.get("customData"));
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		// The focused catalog id is passed as "catalog", and the "addResType" custom parameter
		// picks which creation form opens. The "refresh_list" action id ties the result to
		// closedCallBack.
		if ("new_btn".equals(source.getKey())) {
			String focusNodeId = this.getFocusNodeId();
			if (this.isLeaf(focusNodeId)) {
				Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

				Map<String, Object> params = new HashMap<>();
				params.put("catalog", focusNodeId);
				ResourceType resType = ResourceType.get(D.s(customParams.get("addResType")));
				FormOpener.showForm(this, resType.getNewFormId(), null, params, "refresh_list");
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择资源目录树的叶子节点数据", "ResourceSelectFormPlugin_3", "isc-iscx-platform-formplugin"));
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		// The list is refreshed only when the child form returns a map with a positive id, meaning
		// a resource was saved. Re-running treeNodeClick re-applies the filter of the currently
		// focused node.
		if ("refresh_list".equals(e.getActionId()) && returnData instanceof Map<?, ?>) {
			Map<String, Object> data = (Map<String, Object>) returnData;
			if (D.l(data.get("id")) > 0L) {
				this.treeNodeClick(null);
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(buildQFilterFromParameter());
		e.setCustomQFilters(filters);
	}

	@Override
	public void search(SearchEnterEvent evt) {
		String text = evt.getText();
		TreeView treeView = this.getView().getControl("treeviewap");
		// Focus moves to the root so the tree matches a search that spans all catalogs.
		treeView.focusNode(new TreeNode("", "$root", ""));
		QFilter qFilter = buildQFilterFromParameter();
		if (!StringUtil.isEmpty(text)) {
			// The text is matched as a substring of name or number, so "abc" becomes name like
			// "%abc%" or number like "%abc%". Empty text falls back to the parameter filter alone.
			QFilter likeFilter = new QFilter("name", "like", "%" + text + "%").or("number", "like", "%" + text + "%");
			if (qFilter == null) {
				qFilter = likeFilter;
			} else {
				qFilter.and(likeFilter);
			}
		}
		BillList billList = this.getControl("billlistap");
		billList.clearSelection();
		billList.setFilter(qFilter);
		billList.refresh();
	}
}
