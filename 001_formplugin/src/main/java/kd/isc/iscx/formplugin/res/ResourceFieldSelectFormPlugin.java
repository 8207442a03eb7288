/*
 * Shows a dialog where the user picks fields of the resource given by the "resourceId" custom
 * parameter from a tree of its fields, then returns the picked fields to the caller. After data
 * binding, the tree is built recursively through struct, reference, list-element and
 * multi-language types. Each node's data is stored in the page cache as one JSON map keyed by
 * dotted path, and the later handlers read from that map instead of from the tree. Tree clicks,
 * searches and tile mode fill the candidate grid "entryentity" from the map, while the
 * "selectedentry" grid holds the chosen paths. Grid checks and the selected list stay in step
 * through a snapshot of checked paths in the page cache that each multi-select row click diffs
 * against. On OK, each selected path's cached data is sent to the parent view.
 */
package kd.isc.iscx.formplugin.res;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.ListType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.MultiLangStringTypeX;
import kd.isc.iscx.platform.core.res.meta.dt.RefSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * 选择资源字段页面，通过参数传递资源id，展示选择页面。
 */
public class ResourceFieldSelectFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, RowClickEventListener {

    /**
     * Page-cache key for the JSON map from each node's dotted path to its data: parentid,
     * fullnumber, fulllabel and the field's own map entries. Every lookup in this form parses this
     * single entry, and every write rewrites it.
     */
    private static String TREE_MAPPING = "tree_mapping";
    /**
     * Id of the root tree node. It is never stored in the mapping, so takeTreeNodeData returns
     * null for it. Top-level fields still carry it as their parentid, which is how the root
     * listing finds them.
     */
    private static String ROOT_ID = "$root";

    /**
     * Wires node clicks on the tree, enter in the search box and row clicks on the candidate grid
     * to treeNodeClick, search and entryRowClick of this class.
     */
    @Override
    public void registerListener(EventObject event) {
        TreeView treeView = getView().getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);

        Search search = getControl("searchap");
        search.addEnterListener(this);

        EntryGrid entryGrid = getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {
        // Building the tree also fills the page-cache mapping, so it must run before anything that
        // calls takeTreeNodeData or the other cache readers.
        initTree();
    }

    private void initTree() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // The resource must be an AbstractDataModel; any other resource class makes the cast on
        // the next lines throw ClassCastException.
        long resourceId = D.l(params.get("resourceId"));
        Resource resource = ResourceUtil.getResource(resourceId);
        List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
        // With no fields the method returns before any node data is cached, leaving the tree and
        // both grids empty.
        if (fields.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("资源没有字段可选", "ResourceFieldSelectFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
            return;
        }

        TreeNode root = new TreeNode("", ROOT_ID, resource.getName());
        List<TreeNode> nodes = buildTreeNodes(fields, root);
        root.addChildren(nodes);

        TreeView treeView = getView().getControl("treeviewap");
        // Existing nodes are removed first, so binding again does not add a second root.
        treeView.deleteAllNodes();
        treeView.addNode(root);
        treeView.expand(root.getId());
        treeView.focusNode(root);

        // Lists the top-level fields and, on the first listing of the page, applies the
        // preselected "value" parameter.
        showFieldList(ROOT_ID);
    }

    /**
     * Returns one node per field, nesting children for composite types, and caches each node's
     * data as a side effect. Ids are dotted name paths and long texts are dotted label paths. A
     * top-level field "org" labelled "Org" gets id "org"; its child "name" labelled "Name" becomes
     * "org.name" with full label "Org.Name".
     */
    private List<TreeNode> buildTreeNodes(List<Field> fields, TreeNode parent) {
        List<TreeNode> nodes = new LinkedList<>();
        for (Field field : fields) {
            // Top-level fields drop the "$root" prefix, so their ids and cache keys are plain
            // field names.
            String id = (ROOT_ID.equals(parent.getId()) ? "" : parent.getId() + ".") + field.getName();
            String fulllabel = (ROOT_ID.equals(parent.getId()) ? "" : parent.getLongText() + ".") + field.getLabel();
            TreeNode node = new TreeNode(parent.getId(), id, field.getLabel());
            node.setLongText(fulllabel);
            nodes.add(node);

            //将树节点上的数据放入页面缓存
            putTreeNodeDataToPageCache(node.getId(), fulllabel, node.getParentid(), field);
            //同时处理结构和引用类型字段
            DataType type = field.getType();
            // The node's data was cached before the " [ ]" suffix is added. So a list field's own
            // cached fulllabel lacks the suffix, while its children, built afterwards from the
            // long text, include it, e.g. "Items [ ].Name".
            if (field.isMultiple()) {
                // 把'[ ]' 添加到显示文本中，代表数组
                node.setText(node.getText() + " [ ]");
                node.setLongText(node.getLongText() + " [ ]");
                // The cast assumes every multiple field's type is a ListType; the element type's
                // members become the node's children.
                ListType children = (ListType) field.getType();
                addChildrenNode(node, children.getElementType());
            }
            // Runs for every field, list or not, with the field's declared type.
            addChildrenNode(node, type);
        }

        return nodes;
    }

    /**
     * Only struct, reference and multi-language types add children; any other type leaves the node
     * a leaf, which showFieldList lists by itself. Recursion re-enters buildTreeNodes with this
     * node as parent, so ids grow by one segment per level.
     */
    private void addChildrenNode(TreeNode node, DataType type) {
        if (type instanceof StructSchema) {
            StructSchema schema = (StructSchema) type;
            node.addChildren(buildTreeNodes(schema.getFields(), node));
        } else if (type instanceof RefSchema) {
            RefSchema schema = (RefSchema) type;
            // A reference field expands to the fields of the referenced entity, with the same path
            // rules as a struct.
            node.addChildren(buildTreeNodes(schema.getEntity().getFields(), node));
        } else if (type instanceof MultiLangStringTypeX) {
            List<TreeNode> children = buildMultiStringTreeNodes(node);
            node.addChildren(children);
        }
    }

    /**
     * Adds three child nodes under a multi-language field and caches a string field for each, so
     * they can be listed, searched and selected like real fields. Ids append the locale code, e.g.
     * "title.zh_CN", and the parentid of each is the field's id.
     */
    private List<TreeNode> buildMultiStringTreeNodes(TreeNode parent) {
        List<TreeNode> nodes = new LinkedList<>();

        TreeNode zh_CN = new TreeNode(parent.getId(), parent.getId() + ".zh_CN", ResManager.loadKDString("简体中文", "ResourceFieldSelectFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]));
        TreeNode zh_TW = new TreeNode(parent.getId(), parent.getId() + ".zh_TW", ResManager.loadKDString("繁体中文", "ResourceFieldSelectFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]));
        TreeNode en_US = new TreeNode(parent.getId(), parent.getId() + ".en_US", ResManager.loadKDString("英文", "ResourceFieldSelectFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]));
        nodes.add(zh_CN);
        nodes.add(zh_TW);
        nodes.add(en_US);

        // Unlike buildTreeNodes, the full label uses the parent's display text rather than its
        // long text. Under a nested parent labelled "Title", it is "Title." plus the language
        // name, without the labels above it.
        String fulllabel_zh_CN = ROOT_ID.equals(parent.getId()) ? ResManager.loadKDString("简体中文", "ResourceFieldSelectFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]) : String.format(ResManager.loadKDString("%s.简体中文", "ResourceFieldSelectFormPlugin_6", "isc-iscx-platform-formplugin", new Object[0]), parent.getText());
        // A Field built from the map, so its toMap output fills the cached entry the same way a
        // real field's does.
        Field field_zh_CN = new Field(newMultiStringFIeldMap("zh_CN", ResManager.loadKDString("简体中文", "ResourceFieldSelectFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0])));
        putTreeNodeDataToPageCache(zh_CN.getId(), fulllabel_zh_CN, zh_CN.getParentid(), field_zh_CN);

        String fulllabel_zh_TW = ROOT_ID.equals(parent.getId()) ? ResManager.loadKDString("繁体中文", "ResourceFieldSelectFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0]) : String.format(ResManager.loadKDString("%s.繁体中文", "ResourceFieldSelectFormPlugin_7", "isc-iscx-platform-formplugin", new Object[0]), parent.getText());
        Field field_zh_TW = new Field(newMultiStringFIeldMap("zh_TW", ResManager.loadKDString("繁体中文", "ResourceFieldSelectFormPlugin_4", "isc-iscx-platform-formplugin", new Object[0])));
        putTreeNodeDataToPageCache(zh_TW.getId(), fulllabel_zh_TW, zh_TW.getParentid(), field_zh_TW);

        String fulllabel_en_US = ROOT_ID.equals(parent.getId()) ? ResManager.loadKDString("英文", "ResourceFieldSelectFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0]) : String.format(ResManager.loadKDString("%s.英文", "ResourceFieldSelectFormPlugin_8", "isc-iscx-platform-formplugin", new Object[0]), parent.getText());
        Field field_en_US = new Field(newMultiStringFIeldMap("en_US", ResManager.loadKDString("英文", "ResourceFieldSelectFormPlugin_5", "isc-iscx-platform-formplugin", new Object[0])));
        putTreeNodeDataToPageCache(en_US.getId(), fulllabel_en_US, en_US.getParentid(), field_en_US);

        return nodes;
    }

    /**
     * 中英繁字段
     */
    private Map<String, Object> newMultiStringFIeldMap(String code, String name) {
        // Describes a single-valued, optional, non-key, non-private string field whose name is the
        // locale code and whose label is the language name.
        Map<String, Object> item_zh_CN = new HashMap<>();
        item_zh_CN.put("field", code);
        item_zh_CN.put("label", name);
        item_zh_CN.put("data_type", "string");
        item_zh_CN.put("is_primary_key", false);
        item_zh_CN.put("is_required", false);
        item_zh_CN.put("is_private", false);
        item_zh_CN.put("is_multiple", false);
        return item_zh_CN;
    }

    /**
     * Read-modify-write of the whole mapping: the JSON is parsed, one entry is put under nodeid
     * and the map is reserialized, so a repeated id overwrites the earlier entry. The path keys go
     * in first and field.toMap() is merged after, so a same-named key from the field map would
     * replace them.
     */
    private void putTreeNodeDataToPageCache(String nodeid, String fulllabel, String parentid, Field field) {
        String json = getView().getPageCache().get(TREE_MAPPING);
        Map<String, Object> mapping = null;
        if (StringUtil.isEmpty(json)) {
            mapping = new HashMap<>();
        } else {
            mapping = (Map<String, Object>) Json.toObject(json);
        }
        Map<String, Object> data = new HashMap<>();

        data.put("parentid", parentid);
        data.put("fullnumber", nodeid);
        data.put("fulllabel", fulllabel);
        data.putAll(field.toMap());

        mapping.put(nodeid, data);
        getView().getPageCache().put(TREE_MAPPING, Json.toString(mapping));
    }

    /**
     * Throws when nothing has been cached yet. Otherwise an unknown id, including "$root", returns
     * null, so callers that look up arbitrary paths check for null.
     */
    private Map<String, Object> takeTreeNodeData(String nodeid) {
        String json = getView().getPageCache().get(TREE_MAPPING);
        if (!StringUtil.isEmpty(json)) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
            return (Map<String, Object>) map.get(nodeid);
        }
        throw new IscBizException(ResManager.loadKDString("获取不到树节点上的数据，请检查是否先put了数据", "ResourceFieldSelectFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]));
    }

    /**
     * Scans every cached entry for a matching parentid; because each node stores its own parent's
     * id, this yields exactly the direct children. Returns an empty list for a leaf and throws
     * only when the cache is empty.
     */
    private List<Map<String, Object>> takeTreeNodeDataByParentid(String parentid) {
        String json = getView().getPageCache().get(TREE_MAPPING);
        List<Map<String, Object>> nodes = new LinkedList<>();
        if (!StringUtil.isEmpty(json)) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Map<String, Object> data = (Map<String, Object>) entry.getValue();
                if (parentid.equals(data.get("parentid"))) {
                    nodes.add(data);
                }
            }
            return nodes;
        }
        throw new IscBizException(ResManager.loadKDString("获取不到树节点上的数据，请检查是否先put了数据", "ResourceFieldSelectFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]));
    }

    /**
     * Tests every cached node at every depth, so results also include intermediate struct,
     * reference and list nodes and the locale children.
     */
    private List<Map<String, Object>> searchTreeNodeData(String text) {
        String json = getView().getPageCache().get(TREE_MAPPING);
        if (StringUtil.isEmpty(json)) {
            throw new IscBizException(ResManager.loadKDString("获取不到树节点上的数据，请检查是否先put了数据", "ResourceFieldSelectFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]));
        }
        List<Map<String, Object>> matching = new LinkedList<>();
        Map<String, Object> fieldMapping = (Map<String, Object>) Json.toObject(json);

        for (Map.Entry<String, Object> entry : fieldMapping.entrySet()) {
            Map<String, Object> field = (Map<String, Object>) entry.getValue();
            if (searchMatching(field, text)) {
                matching.add(field);
            }
        }

        return matching;
    }

    /**
     * Case-sensitive substring test on the dotted path first, then on the node's own label, not
     * its full label. For example, "name" matches "org.name" through the path.
     */
    private boolean searchMatching(Map<String, Object> field, String searchText) {
        if (D.s(field.get("fullnumber")).contains(searchText)) {
            return true;
        }

        String label = D.s(field.get("label"));
        if (label != null && label.contains(searchText)) {
            return true;
        }

        return false;
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Search search = (Search) getControl("searchap");
        // The grid is about to show the clicked node's fields rather than search hits, so the
        // search text is cleared.
        search.setSearchKey("");

        String nodeid = evt.getNodeId().toString();
        showFieldList(nodeid);
    }

    /**
     * For the root or any node with children, the grid lists the direct children; a leaf lists
     * just itself so it can still be checked. Both branches clear the grid first. Afterwards the
     * preselection is applied (once per page) and grid checks are redrawn from the selected list,
     * which also resets the snapshot used by multi-select row clicks.
     */
    private void showFieldList(String nodeid) {
        // Null for the root; only the leaf branch reads it.
        Map<String, Object> fieldData = takeTreeNodeData(nodeid);
        List<Map<String, Object>> children = takeTreeNodeDataByParentid(nodeid);

        if (!ROOT_ID.equals(nodeid) && children.isEmpty()) {
            DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            entryentity.clear();
            addNewEntry(entryentity, fieldData);
        } else {
            DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            entryentity.clear();
            for (Map<String, Object> data : children) {
                addNewEntry(entryentity, data);
            }
        }


        // The refresh comes before checked rows are set, since selectRows addresses rows of the
        // rebuilt grid by index.
        getView().updateView("entryentity");

        // 初始化已选中数据
        updateSelectedData();
        // 初始化待选列表选中数据
        checkedFiledListFromSelected();
    }

    /**
     * Checks every grid row whose fullnumber already appears in the selected list, then stores the
     * grid's checked paths under "lastCheckedData". That snapshot is the baseline getCheckedData
     * diffs against, so this runs whenever the grid contents or the selected list change outside a
     * row click: after listing, searching, tile mode and row deletion.
     */
    private void checkedFiledListFromSelected() {
        // 获取已选数据
        DynamicObjectCollection selectedentry = getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
        // 全路径列表
        Set<String> exists = new HashSet<>();
        for (DynamicObject object : selectedentry) {
            exists.add(object.getString("selected"));
        }

        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        EntryGrid entryGrid = getControl("entryentity");
        List<Integer> rowIndex = new ArrayList<>();
        for (int i = 0; i < entryentity.size(); ++i) {
            if (exists.contains(entryentity.get(i).getString("fullnumber"))) {
                rowIndex.add(i);
            }
        }
        int[] rowIndexArr = new int[rowIndex.size()];
        for (int i = 0; i < rowIndex.size(); ++i) {
            rowIndexArr[i] = rowIndex.get(i);
        }
        if (rowIndexArr.length > 0) {
            // Focus goes to the first checked row. With none checked, an empty array is passed
            // with 1 as the focus row.
            entryGrid.selectRows(rowIndexArr, rowIndexArr[0]);
        } else {
            entryGrid.selectRows(rowIndexArr, 1);
        }

        // 记录当前勾选行作为快照
        int[] selectRows = entryGrid.getSelectRows();
        List<String> currSelected = new ArrayList<>(selectRows.length);
        for (int index : selectRows) {
            DynamicObject row = entryentity.get(index);
            currSelected.add(row.getString("fullnumber"));
        }
        getView().getPageCache().put("lastCheckedData", Json.toString(currSelected));
    }

    /**
     * Applies the caller's "value" parameter to the selected list at most once per page through
     * the "is_update_selected" flag, so later listings do not re-add paths the user removed. In
     * single mode the value is one path; otherwise it is comma-separated, e.g. "org.name,amount",
     * and paths missing from the cache are skipped.
     */
    private void updateSelectedData() {
        boolean updated = D.x(getView().getPageCache().get("is_update_selected"));
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String value = D.s(params.get("value"));
        if (StringUtil.isEmpty(value) || updated) {
            return;
        }

        if (D.x(params.get("single"))) {
            // Requires the tree to be cached already, which holds because this runs from
            // showFieldList after initTree.
            Map<String, Object> fieldData = takeTreeNodeData(value);
            if (fieldData != null){
                Pair<String, Object> data = new Pair(D.s(fieldData.get("fullnumber")), fieldData.get("label"));
                setSelectedEntry(Collections.singletonList(data));
            }
        } else {
            String[] split = value.split(",");
            List<Pair<String, Object>> datas = new ArrayList<>(split.length);
            for (String s : split) {
                Map<String, Object> fieldData = takeTreeNodeData(s);
                if (fieldData == null) {
                    continue;
                }
                Pair<String, Object> data = new Pair(D.s(fieldData.get("fullnumber")), fieldData.get("label"));
                datas.add(data);
            }
            setSelectedEntry(datas);
        }
        getView().updateView("selectedentry");
        // Set even when no path matched, so the preselection is not retried.
        getView().getPageCache().put("is_update_selected", "true");
    }

    /**
     * Copies cached node data into a new grid row. Name, label, type and the four flags are
     * expected from the field's own map; fullnumber and fulllabel come from the keys added when
     * caching.
     */
    private void addNewEntry(DynamicObjectCollection entryentity, Map<String, Object> data) {
        DynamicObject entry = entryentity.addNew();
        entry.set("name", data.get("name"));
        entry.set("fullnumber", data.get("fullnumber"));
        entry.set("label", data.get("label"));
        entry.set("fulllabel", data.get("fulllabel"));
        entry.set("type", data.get("type"));
        entry.set("is_primary_key", data.get("is_primary_key"));
        entry.set("is_required", data.get("is_required"));
        entry.set("is_private", data.get("is_private"));
        entry.set("is_multiple", data.get("is_multiple"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // OK is cancelled with a tip while the selected list is empty, so afterDoOperation returns
        // at least one entry.
        if ("btnok".equals(operateKey)) {
            DynamicObjectCollection selectedentry = getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
            if (selectedentry.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择字段。", "ResourceFieldSelectFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("clear".equals(operateKey)) {
            // Clearing empties the selected list, then re-lists the focused tree node so its rows
            // are unchecked and the snapshot is reset to empty.
            DynamicObjectCollection selectedentry = getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
            selectedentry.clear();
            getView().updateView("selectedentry");
            TreeView tree = getView().getControl("treeviewap");
            showFieldList(tree.getTreeState().getFocusNodeId());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("btnok".equals(operateKey)) {
            DynamicObjectCollection selectedentry = getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            List<Map<String, Object>> resultList = new ArrayList<>(selectedentry.size());
            for (DynamicObject obejct : selectedentry) {
                // Each selected path's cached entry is returned as is, so the parent receives
                // parentid, fullnumber, fulllabel and the field-map keys. customData is added to
                // each entry only when the caller passed that parameter.
                Map<String, Object> fieldMap = takeTreeNodeData(obejct.getString("selected"));
                if (params.containsKey("customData")) {
                    fieldMap.put("customData", params.get("customData"));
                }
                resultList.add(fieldMap);
            }
            getView().returnDataToParent(resultList);
            getView().close();
        } else if ("deleteentry".equals(operateKey)) {
            // After rows are deleted from the selected list, grid checks and the snapshot are
            // redrawn so removed paths appear unchecked and the next row click diffs from that
            // state.
            checkedFiledListFromSelected();
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        // Empty text goes back to the root listing, and focusNode is given a new node that carries
        // only the root id.
        if (StringUtil.isEmpty(text)) {
            showFieldList(ROOT_ID);
            TreeView treeView = getView().getControl("treeviewap");
            treeView.focusNode(new TreeNode("", ROOT_ID, ""));
            return;
        }

        // Nonempty text lists all matching nodes at any depth; the tree focus is left unchanged.
        List<Map<String, Object>> list = searchTreeNodeData(text);
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        entryentity.clear();
        for (Map<String, Object> data : list) {
            addNewEntry(entryentity, data);
        }
        getView().updateView("entryentity");

        // 初始化待选列表选中数据
        checkedFiledListFromSelected();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String propertyName = event.getProperty().getName();
        // Only the first change in the change set is read. Turning tile on lists cached fields
        // flat and hides the left panel holding the tree; turning it off shows the panel again and
        // refreshes the view.
        if ("tile".equals(propertyName)) {
            boolean flag = D.x(event.getChangeSet()[0].getNewValue());
            if (flag) {
                showTileMode();
                SplitContainer splitc = getControl("splitcontainerap");
                splitc.hidePanel(SplitDirection.left, true);
            } else {
                SplitContainer splitc = getControl("splitcontainerap");
                splitc.hidePanel(SplitDirection.left, false);
                getView().updateView();
            }
        }
    }

    /**
     * Collects names of top-level fields whose type, or element type for list fields, is a struct
     * or reference, then lists every cached node except entries keyed by those names. Only
     * top-level names are compared, so the composite node itself is left out while nested paths
     * such as "org.name" and locale children still appear.
     */
    private void showTileMode() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        long resourceId = D.l(params.get("resourceId"));
        Resource resource = ResourceUtil.getResource(resourceId);
        List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
        // 瓦片模式不支持结构体和引用模式
        Set<String> refField = new HashSet<>();
        for (Field field : fields) {
            if (field.isMultiple()) {
                ListType children = (ListType) field.getType();
                if (children.getElementType() instanceof RefSchema
                        || children.getElementType() instanceof StructSchema) {
                    refField.add(field.getName());
                    continue;
                }
            } else {
                if (field.getType() instanceof RefSchema
                        || field.getType() instanceof StructSchema) {
                    refField.add(field.getName());
                    continue;
                }
            }
        }

        TreeView treeView = getView().getControl("treeviewap");
        treeView.focusNode(new TreeNode("", ROOT_ID, ""));

        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        entryentity.clear();
        String json = getView().getPageCache().get(TREE_MAPPING);
        Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Map<String, Object> data = (Map<String, Object>) entry.getValue();
            if (!refField.contains(entry.getKey())) {
                addNewEntry(entryentity, data);
            }
        }
        getView().updateView("entryentity");
        checkedFiledListFromSelected();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        EntryGrid entryGrid = this.getControl("entryentity");
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObjectCollection selectedentry = getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
        if (D.x(params.get("single"))) {
            // 单选时直接选择此行并写入已选中列表
            entryGrid.selectRows(evt.getRow());
            // 将已选中字段列表清空
            selectedentry.clear();
            getView().updateView("selectedentry");

            // 选中此行
            if (entryGrid.getSelectRows().length != 0) {
                // The row comes from the click index, not from getSelectRows.
                DynamicObject row = entryentity.get(evt.getRow());
                Pair<String, Object> data = new Pair(row.getString("fullnumber"), row.get("label"));
                setSelectedEntry(Collections.singletonList(data));
            }
        } else {
            // 多选时根据勾选变化追加/移除已选字段
            Pair<String, List<String>> checkedData = getCheckedData();
            setSelectedEntry(checkedData);
        }
    }

    /**
     * Appends path and label pairs whose path is not listed yet and never removes rows, so callers
     * that need a replacement clear the list first, as entryRowClick does.
     */
    private void setSelectedEntry(List<Pair<String, Object>> datas) {
        DynamicObjectCollection selectedentry = getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
        Set<String> exists = new HashSet<>();
        for (DynamicObject object : selectedentry) {
            exists.add(object.getString("selected"));
        }

        for (Pair<String, Object> data : datas) {
            if (!exists.contains(data.getA())) {
                DynamicObject selected = selectedentry.addNew();
                selected.set("selected", data.getA());
                selected.set("desc", data.getB());
            }
        }
        getView().updateView("selectedentry");
    }


    /**
     * @param checkedData key: increase-追加, decrease-移除
     */
    private void setSelectedEntry(Pair<String, List<String>> checkedData) {
        DynamicObjectCollection selectedentry = getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
        Set<String> exists = new HashSet<>();
        for (DynamicObject object : selectedentry) {
            exists.add(object.getString("selected"));
        }
        if ("increase".equals(checkedData.getKey())) {
            List<String> addField = checkedData.getValue();
            for (String f : addField) {
                if (exists.contains(f)) {
                    continue;
                }

                // Each path came from a grid row's fullnumber, which is the same string as its
                // cache key.
                Map<String, Object> fieldMap = takeTreeNodeData(f);
                DynamicObject selected = selectedentry.addNew();
                selected.set("selected", fieldMap.get("fullnumber"));
                selected.set("desc", fieldMap.get("label"));
            }
        }
        if ("decrease".equals(checkedData.getKey())) {
            List<String> decField = checkedData.getValue();

            selectedentry.removeIf(new Predicate<DynamicObject>() {
                @Override
                public boolean test(DynamicObject dynamicObject) {
                    return decField.contains(dynamicObject.getString("selected"));
                }
            });
        }
        getView().updateView("selectedentry");
    }

    /**
     * Diffs the grid's currently checked paths against the stored snapshot, saves the current
     * state as the new snapshot and reports one direction only. Shared paths are removed from both
     * sides and the larger remainder wins; a tie counts as a decrease. Last [a] and current [a, b]
     * leave [b] against [], an increase of [b]. Last [a, b] and current [a] leave [] against [b],
     * a decrease of [b].
     */
    private Pair<String, List<String>> getCheckedData() {
        // 读取快照数据
        String json = getView().getPageCache().get("lastCheckedData");
        List<String> lastSelected = new ArrayList<>();
        // A missing snapshot counts as nothing checked.
        if (json != null) {
            lastSelected = (List<String>) Json.toObject(json);
        }

        // 读取当前选中行数据
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        List<String> currSelected = new ArrayList<>(selectRows.length);
        for (int index : selectRows) {
            DynamicObject row = entryentity.get(index);
            currSelected.add(row.getString("fullnumber"));
        }

        // 更新快照数据
        getView().getPageCache().put("lastCheckedData", Json.toString(currSelected));

        List<String> intersection = new ArrayList<>();
        for (String last : lastSelected) {
            for (String curr : currSelected) {
                if (last.equals(curr)) {
                    intersection.add(last);
                }
            }
        }

        // With no overlap, the whole current list is an addition when it is larger. Otherwise,
        // including both lists empty, the whole previous list is a removal, and an empty list
        // removes nothing.
        if (intersection.isEmpty()) {
            if (currSelected.size() > lastSelected.size()) {
                return new Pair<>("increase", currSelected);
            } else {
                return new Pair<>("decrease", lastSelected);
            }
        }

        // removeAll drops every occurrence of each shared path from both lists before their sizes
        // are compared.
        currSelected.removeAll(intersection);
        lastSelected.removeAll(intersection);
        if (currSelected.size() > lastSelected.size()) {
            return new Pair<>("increase", currSelected);
        } else {
            return new Pair<>("decrease", lastSelected);
        }
    }

}
