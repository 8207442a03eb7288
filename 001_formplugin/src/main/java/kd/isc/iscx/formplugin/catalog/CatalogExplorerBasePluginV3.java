/*
 * Drives a list page with a catalog tree beside it: the tree holds a fixed root, one node per
 * top-level catalog type and the iscx_catalog records of the allowed types. Clicking a node, or
 * reaching it by search, stores a long-number filter in the page cache, shows the resource-type
 * group toggles that fit the node and refreshes the bill list. Node data is kept as JSON in the
 * page cache, which click, search, add, edit and delete read to tell catalog nodes from type nodes
 * and to find parents. The list filter itself is left to subclasses through setFilter.
 */
package kd.isc.iscx.formplugin.catalog;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ResourceIsolateUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.MenuResourceTypeUtil;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceTypeGroup;

/**
 * 资源目录插件，用于资源浏览器
 */
public abstract class CatalogExplorerBasePluginV3 extends AbstractListPlugin implements TreeNodeClickListener
    , ClickListener, SearchEnterListener {
    protected static final String TREE_KEY = "treeviewap";
    /**
     * Page-cache key of a JSON map from tree node id to that catalog's type, name, parentId and
     * long_number; only catalog records are put in it, so a missing entry marks the root or a
     * catalog-type node.
     */
    protected static final String PAGE_CACHE_NODES = "page_cache_nodes";
    /**
     * Fields read by every catalog load here; results are sorted by priority, which sets the order
     * in which nodes reach the tree.
     */
    private static final String QUERY_CATALOG_PROPERTIES = "id,number,long_number,name,parent,type,icon_url,priority";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Tree clicks and Enter in the search box both come back to this plugin, through
        // treeNodeClick and search.
        TreeView tree = getView().getControl(TREE_KEY);
        tree.addTreeNodeClickListener(this);
        Search search = getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built first, and the group toggles are then reset to those of all resource
        // types.
        initTree();
        showTypeGroup();
    }

    private void initTree() {
        TreeView tree = getControl(TREE_KEY);
        // Clearing the nodes lets the refresh operation call this again without duplicating them;
        // the page cache is not cleared, but each catalog's entry is overwritten when it is added
        // again.
        tree.deleteAllNodes();
        tree.setMulti(false);
        TreeNode root = new TreeNode("", "$root", ResManager.loadKDString("全部",
            "CatalogExplorerBasePluginV3_0", "isc-iscx-platform-formplugin"));
        tree.addNode(root);
        CatalogType[] catalogTypeArray = getCatalogType();
        List<String> names = new ArrayList<String>(catalogTypeArray.length);
        for (CatalogType type : catalogTypeArray) {
            names.add(type.name());
        }
        // Only catalogs whose type is among the allowed types are loaded, narrowed further by the
        // source-app filter built from the show parameters.
        QFilter qFilter = new QFilter("type", "in", names);
        qFilter = appendIsolateFilter(qFilter);
        DynamicObject[] catalogs = BusinessDataServiceHelper.load("iscx_catalog", QUERY_CATALOG_PROPERTIES,
            new QFilter[] {qFilter}, "priority");

        // Types without a parent type become expanded children of the root; each allowed type's
        // catalogs are then attached, first-level ones under their type node.
        for (CatalogType type : catalogTypeArray) {
            if (type.parentType() == null) {
                TreeNode node = new TreeNode("$root", type.name(), type.label());
                tree.addNode(node);
                tree.expand(type.name());
            }
            addTreeNode(tree, type, catalogs);
        }
        // With the root focused, treeNodeClick takes its root branch, clearing the long-number
        // filter and showing the groups of all resource types.
        tree.focusNode(root);
        treeNodeClick(null);
    }

    /**
     * When ResourceIsolateUtil builds no filter from the custom params, the catalog-type filter is
     * returned unchanged.
     */
    private QFilter appendIsolateFilter(QFilter qFilter) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        QFilter sourceAppFilter = ResourceIsolateUtil.generateFilter(customParams);
        if (sourceAppFilter != null) {
            qFilter = qFilter.and(sourceAppFilter);
        }
        return qFilter;
    }

    /**
     * Scans all loaded catalogs once per type, so records enter the tree grouped by type and,
     * within a type, in priority order. A parent_id of "0" marks a first-level catalog, hung under
     * the type node whose id is the type name; e.g. a System record with parent_id 0 goes under
     * node "System", while other records go under their parent's id.
     */
    private void addTreeNode(TreeView tree, CatalogType type, DynamicObject[] catalogs) {
        for (DynamicObject c : catalogs) {
            if (type.name().equals(c.getString("type"))) {
                String parentId = c.getString("parent_id");
                if ("0".equals(parentId)) {
                    parentId = type.name();
                }
                // The primary key as a string is the node id, the same id later used as the cache
                // key and passed to loadSingle and D.l.
                String id = D.s(c.getPkValue());
                String name = c.getString("name");
                TreeNode node = new TreeNode(parentId, id, name);
                setNodeIcon(node, c.getString("type"));
                tree.addNode(node);
                addNodeToCache(node, c);
            }
        }
    }

    /**
     * Picks a font icon by catalog type; a type other than the six listed here gets no icon.
     */
    private void setNodeIcon(TreeNode node, String type) {
        if (CatalogType.valueOf(type) == CatalogType.Industry) {
            node.setIcon("kdfont kdfont-cengji");
        } else if (CatalogType.valueOf(type) == CatalogType.System) {
            node.setIcon("kdfont kdfont-cangku2");
        } else if (CatalogType.valueOf(type) == CatalogType.Module) {
            node.setIcon("kdfont kdfont-mokuai2");
        } else if (CatalogType.valueOf(type) == CatalogType.Scene) {
            node.setIcon("kdfont kdfont-zhiweitixifangan");
        } else if (CatalogType.valueOf(type) == CatalogType.Solution) {
            node.setIcon("kdfont kdfont-fenxifangan");
        } else if (CatalogType.valueOf(type) == CatalogType.Common) {
            node.setIcon("kdfont kdfont-gonggongshuju");
        }
    }

    /**
     * Each call parses the whole cached map, adds or replaces this node's entry and writes the
     * whole map back, so the latest entry for an id wins. parentId is stored as read from the
     * record, and later checks compare its string form with "0".
     */
    private void addNodeToCache(TreeNode node, DynamicObject c) {
        Map<String, Object> nodes = null;
        String pagecache = getPageCache().get(PAGE_CACHE_NODES);
        if (StringUtil.isEmpty(pagecache)) {
            nodes = new LinkedHashMap<>();
        } else {
            nodes = (Map<String, Object>)Json.toObject(pagecache);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("type", c.getString("type"));
        data.put("name", c.getString("name"));
        data.put("parentId", c.get("parent_id"));
        data.put("long_number", c.getString("long_number"));
        nodes.put(node.getId(), data);
        getPageCache().put(PAGE_CACHE_NODES, Json.toString(nodes));
    }

    /**
     * Returns null both when nothing is cached yet and when the id has no entry, which is how the
     * root and catalog-type nodes are recognised elsewhere.
     */
    private Map<String, Object> getNodeData(String nodeId) {
        String pagecache = getView().getPageCache().get(PAGE_CACHE_NODES);
        if (StringUtil.isEmpty(pagecache)) {
            return null;
        }
        Map<String, Object> nodes = (Map<String, Object>)Json.toObject(pagecache);
        return (Map<String, Object>)nodes.get(nodeId);
    }

    /**
     * Without a menu_iscx_res_type parameter every catalog type is shown; with one,
     * MenuResourceTypeUtil picks the types for that menu and catalog, and an empty pick stops with
     * an error naming both parameter values.
     */
    private CatalogType[] getCatalogType() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String menuIscxCatalog = D.s(customParams.get("menu_iscx_catalog"));
        String menuIscxResType = D.s(customParams.get("menu_iscx_res_type"));
        if (menuIscxResType == null) {
            return CatalogType.values();
        }
        CatalogType[] types = MenuResourceTypeUtil.getMenuForCatalogType(menuIscxResType, menuIscxCatalog);
        if (types.length != 0) {
            return types;
        }
        String errInfo = String.format(ResManager.loadKDString("没有查询到此菜单适配的资源目录，请联系集成服务云管理员配置，当前菜单配置参数值为【menu_iscx_res_type=%1$s】【menu_iscx_catalog=%2$s】",
            "CatalogExplorerBasePluginV3_15", "isc-iscx-platform-formplugin"), menuIscxResType, menuIscxCatalog);
        throw new IscBizException(errInfo);
    }

    /**
     * Three kinds of node are told apart: "$root", a node with no cached data (a catalog-type node
     * whose id is the type name), and a cached catalog. Each sets filter_longnumber to null, the
     * upper-cased type name or the catalog's long number, shows the matching group toggles and,
     * except for the root, reloads the node's children. Called with null from code, it works on
     * the node from getFocusNodeId.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String focusNodeId = getFocusNodeId();
        Map<String, Object> nodeData = getNodeData(focusNodeId);
        if ("$root".equals(focusNodeId)) {
            // 根节点
            getView().getPageCache().put("filter_longnumber", null);
            showTypeGroup();
        } else if (nodeData == null) {
            getView().getPageCache().put("filter_longnumber", focusNodeId.toUpperCase());
            showTypeGroup(focusNodeId);// 目录类型节点，节点ID即为类型
            expandChildren(focusNodeId);
        } else {
            getView().getPageCache().put("filter_longnumber", D.s(nodeData.get("long_number")));
            showTypeGroup(D.s(nodeData.get("type")));// 根据目录类型确定资源类型分组
            expandChildren(focusNodeId);
        }
        // Selecting group_all and clearing res_type_group resets the resource-type choice, so the
        // refreshed list is not narrowed by a group picked under another node.
        clickGroup("group_all");// 每次切换树节点，都刷新为查询全部资源
        getView().getPageCache().put("res_type_group", null);
        BillList billList = getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
        // Focus is set again after the child reload; a call from code has no event, so the focused
        // id is reused with an empty parent id.
        TreeView tree = (TreeView)getView().getControl(TREE_KEY);
        tree.expand(focusNodeId);
        if (evt == null) {
            tree.focusNode(new TreeNode("", focusNodeId, ""));
        } else {
            tree.focusNode(new TreeNode(D.s(evt.getParentNodeId()), D.s(evt.getNodeId()), ""));
        }
    }

    /**
     * For the Common, Industry and Scene type nodes the children are all catalogs of that type;
     * for any other node the id is read as a number and the children are catalogs whose parent_id
     * equals it. Children are cached first, so deleteNotExistsChildren keeps them, and are then
     * added under the node, which is expanded.
     */
    private void expandChildren(String focusNodeId) {
        QFilter filter = null;
        if (CatalogType.Common.name().equals(focusNodeId) || CatalogType.Industry.name().equals(focusNodeId)
            || CatalogType.Scene.name().equals(focusNodeId)) {
            // 查询固定的树节点
            filter = new QFilter("type", "=", focusNodeId);
        } else {
            filter = new QFilter("parent_id", "=", D.l(focusNodeId));
        }
        DynamicObject[] children = BusinessDataServiceHelper.load("iscx_catalog", QUERY_CATALOG_PROPERTIES,
            new QFilter[] {filter}, "priority");
        List<TreeNode> newChildren = new ArrayList<>(children.length);
        for (DynamicObject c : children) {
            TreeNode child = new TreeNode(focusNodeId, c.getString("id"), c.getString("name"));
            setNodeIcon(child, c.getString("type"));
            newChildren.add(child);
            addNodeToCache(child, c);
        }
        deleteNotExistsChildren(focusNodeId, newChildren);
        TreeView tree = (TreeView)getView().getControl(TREE_KEY);
        tree.addNodes(newChildren);
        tree.expand(focusNodeId);
        getView().updateView(TREE_KEY);
    }

    /**
     * 删除缓存中属于该父节点、但已不在新子节点列表中的树节点
     * 
     * @param nodeid 父节点
     * @param newChildren 当前查询到的全部子节点
     */
    private void deleteNotExistsChildren(String nodeid, List<TreeNode> newChildren) {
        List<String> newChildrenId = new ArrayList<>(newChildren.size());
        for (TreeNode n : newChildren) {
            newChildrenId.add(n.getId());
        }
        String pagecache = getPageCache().get(PAGE_CACHE_NODES);
        Map<String, Object> nodes = (Map<String, Object>)Json.toObject(pagecache);
        // Nothing cached means no catalog node was ever added, so there is nothing to remove.
        if (nodes == null) {
            return;
        }

        List<String> deleteChildrenId = new ArrayList<>();
        // An entry counts as a child of nodeid either as a first-level catalog whose type is
        // nodeid or as a catalog whose parentId is nodeid; e.g. an entry with parentId "0" and
        // type "Common" is a child of node "Common" and is removed from the tree when the reload
        // no longer returns it. Removed ids stay in the page cache.
        for (Map.Entry<String, Object> entry : nodes.entrySet()) {
            Map<String, Object> value = (Map<String, Object>)entry.getValue();
            // 对于挂在类型节点下的一级目录处理
            if ("0".equals(D.s(value.get("parentId"))) && nodeid.equals(value.get("type"))) {
                if (!newChildrenId.contains(entry.getKey())) {
                    deleteChildrenId.add(entry.getKey());
                }
            }
            // 对于普通子目录处理
            if (nodeid.equals(D.s(value.get("parentId")))) {
                if (!newChildrenId.contains(entry.getKey())) {
                    deleteChildrenId.add(entry.getKey());
                }
            }
        }
        TreeView tree = getControl(TREE_KEY);
        tree.deleteNodes(deleteChildrenId);
    }

    /**
     * Subclasses build the list filter; treeNodeClick and propertyChanged refresh the list right
     * after writing filter_longnumber and res_type_group to the page cache.
     */
    @Override
    public abstract void setFilter(SetFilterEvent event);

    private void showTypeGroup(){
        hideAllGroup();
        queryAndShowGroup(null);
    }

    /**
     * The type is first reduced to a leaf type, since decorateFilter accepts only Module, Solution
     * and Common; a non-leaf type follows its first child chain down, and the leaf it ends at
     * picks the for_ flag.
     */
    private void showTypeGroup(String catalogType){
        hideAllGroup();
        CatalogType leaf = findLeafCatalogType(CatalogType.valueOf(catalogType));
        QFilter filter = decorateFilter(leaf.name());
        queryAndShowGroup(filter);
    }

    /**
     * Resource types come in priority order, and toggles group1, group2 and so on are filled in
     * the order each distinct group first appears; e.g. groups A, B, A fill group1 with A and
     * group2 with B. Each shown toggle's group name is also cached under its control id, which
     * propertyChanged reads back as the chosen group.
     */
    private void queryAndShowGroup(QFilter filter) {
        DynamicObject[] types = BusinessDataServiceHelper.load("iscx_resource_type", "group", new QFilter[] {filter},
            "priority");
        Set<String> set = new HashSet<>(types.length);
        for (DynamicObject t : types) {
            if (set.add(t.getString("group"))) {
                String controlId = "group" + set.size();
                String groupName = ResourceTypeGroup.get(t.getString("group")).loadKDString();
                getView().setVisible(Boolean.TRUE, controlId);
                FieldEdit control = getControl(controlId);
                control.setText(groupName);
                control.setCaption(new LocaleString(groupName));
                getView().getPageCache().put(controlId, groupName);
            }
        }
    }

    /**
     * 根据叶子目录类型构造资源类型的过滤条件
     *
     * @param catalogType 叶子目录类型
     * @return 资源类型过滤条件
     */
    private QFilter decorateFilter(String catalogType) {
        if (CatalogType.Module.name().equals(catalogType)) {
            return new QFilter("for_module", "=", Boolean.TRUE);
        } else if (CatalogType.Solution.name().equals(catalogType)) {
            return new QFilter("for_solution", "=", Boolean.TRUE);
        } else if (CatalogType.Common.name().equals(catalogType)) {
            return new QFilter("for_common", "=", Boolean.TRUE);
        }
        throw new IscBizException(
            String.format(ResManager.loadKDString("catalogType=[%s]参数不正确，不是目录类型的叶子层级",
                "CatalogExplorerBasePluginV3_3", "isc-iscx-platform-formplugin"), catalogType));
    }

    /**
     * Descends through the first child type found in CatalogType.values() until a leaf is reached;
     * a non-leaf type with no child type is treated as a data error.
     */
    private CatalogType findLeafCatalogType(CatalogType type) {
        if (type.isLeaf()) {
            return type;
        }
        for (CatalogType t : CatalogType.values()) {
            if (t.parentType() == type) {
                return findLeafCatalogType(t);
            }
        }
        throw new IscBizException(
            ResManager.loadKDString("CatalogType数据构造错误，找不到叶子节点", "CatalogExplorerBasePluginV3_4", "isc-iscx-platform-formplugin"));
    }

    /**
     * Goes only one level down: the first type declaring this one as parent, or the type itself
     * when it is a leaf.
     */
    private CatalogType findChildCatalogType(CatalogType type) {
        if (type.isLeaf()) {
            return type;
        }
        for (CatalogType t : CatalogType.values()) {
            if (t.parentType() == type) {
                return t;
            }
        }
        throw new IscBizException(ResManager.loadKDString("CatalogType数据构造错误，找不到子节点",
            "CatalogExplorerBasePluginV3_5", "isc-iscx-platform-formplugin"));
    }

    /**
     * The toggles are addressed as group1 to group10; all are hidden before those of the current
     * node are shown.
     */
    private void hideAllGroup() {
        for (int i = 1; i <= 10; i++) {
            getView().setVisible(Boolean.FALSE, "group" + i);
        }
    }

    /**
     * Reacts to the user ticking a group toggle: the group name cached for that control becomes
     * res_type_group and the list is refreshed. clickGroup's own setValue calls also reach this
     * method, so the set_value_trigger flag it raises makes those calls return early instead of
     * recursing.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        if (D.x(getView().getPageCache().get("set_value_trigger"))) {
            // 在触发click事件改变group后，不用在进行页签的触发
            return;
        }
        // 资源类型
        String groupName = getView().getPageCache().get(e.getProperty().getName());
        getView().getPageCache().put("res_type_group", groupName);
        clickGroup(e.getProperty().getName());
        BillList billList = getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Makes the toggles act like radio buttons: all ten group fields and group_all are set false,
     * then only controlId true. The flag is on only during these writes so that propertyChanged
     * ignores them.
     */
    private void clickGroup(String controlId) {
        getView().getPageCache().put("set_value_trigger", "true");
        for (int i = 1; i <= 10; i++) {
            getModel().setValue("group" + i, Boolean.FALSE);
        }
        getModel().setValue("group_all", Boolean.FALSE);
        getModel().setValue(controlId, Boolean.TRUE);
        getView().getPageCache().put("set_value_trigger", "false");
    }

    /**
     * Delete and new on catalogs are checked against the current user's permission first; without
     * it a tip is shown and the operation is cancelled, so the delete confirm or the editor is not
     * reached.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate oper = (AbstractOperate)args.getSource();

        if ("btndel".equals(oper.getOperateKey())) {
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "2SLS+84NGM=B", "iscx_catalog", "4715e1f1000000ac");
            if (!permission) {
                String s = ResManager.loadKDString("您没有资源目录的删除权限", "CatalogExplorerBasePluginV3_19", "isc-iscx-platform-formplugin");
                getView().showTipNotification(s);
                args.setCancel(true);
            }
        } else if ("btnnew".equals(oper.getOperateKey())) {
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "2SLS+84NGM=B", "iscx_catalog", "47156aff000000ac");
            if (!permission) {
                String s = ResManager.loadKDString("您没有资源目录的新增权限", "CatalogExplorerBasePluginV3_20", "isc-iscx-platform-formplugin");
                getView().showTipNotification(s);
                args.setCancel(true);
            }
        }
    }

    /**
     * Dispatches on the operation key once the operation has run; each branch reads the focused
     * tree node, not the list selection.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("frommetadata".equals(operateKey)) {
            getView().getPageCache().remove("catalog");
            getView().getFormShowParameter().getCustomParams().remove("catalog");
            String focusNodeId = getFocusNodeId();
            Map<String, Object> focusNode = getNodeData(focusNodeId);
            // Only a Module catalog is passed on as "catalog" for this operation; the previous one
            // is cleared first, so any other selection passes none.
            if (focusNode != null && CatalogType.valueOf(D.s(focusNode.get("type"))) == CatalogType.Module) {
                getView().getPageCache().put("catalog", focusNodeId);
                getView().getFormShowParameter().setCustomParam("catalog", focusNodeId);
            }
        } else if ("select_type".equals(operateKey)) {
            // For select_type any leaf catalog is passed on, together with the group picked by the
            // toggles, which is null after a tree click until a group is ticked.
            getView().getPageCache().remove("catalog");
            getView().getFormShowParameter().getCustomParams().remove("catalog");
            String focusNodeId = getFocusNodeId();
            Map<String, Object> focusNode = getNodeData(focusNodeId);
            if (focusNode != null && CatalogType.valueOf(D.s(focusNode.get("type"))).isLeaf()) {
                getView().getPageCache().put("catalog", focusNodeId);
                getView().getFormShowParameter().setCustomParam("catalog", focusNodeId);
            }
            String group = getView().getPageCache().get("res_type_group");
            getView().getPageCache().put("group", group);
            getView().getFormShowParameter().setCustomParam("group", group);
        } else if ("btnnew".equals(operateKey)) {
            openNewCatalog();
        } else if ("btnedit".equals(operateKey)) {
            openEditCatalog();
        } else if ("btndel".equals(operateKey)) {
            deleteCatalog();
        } else if ("refresh".equals(operateKey)) {
            // refresh rebuilds the whole tree, which ends with a click on the root.
            initTree();
        }
    }

    /**
     * Every tree action in this class works on this id.
     */
    protected String getFocusNodeId() {
        TreeView tree = (TreeView)getView().getControl(TREE_KEY);
        return tree.getTreeState().getFocusNodeId();
    }

    /**
     * Repeated Enter with the same text walks through the matches: the stored index picks the n-th
     * cached node whose name contains the text, and the walk wraps to the first match past the
     * last. With matches A and B, the first search finds A and stores 2, the next finds B and
     * stores 3, the third finds nothing at 3, restarts at 1, finds A and stores 2.
     */
    @Override
    public void search(SearchEnterEvent e) {
        String text = e.getText();
        String lastSearchText = getPageCache().get("last_search_text");
        int lastSearchIndex = 1;
        if (text.equals(lastSearchText)) {
            lastSearchIndex = D.i(getPageCache().get("last_search_index"));
        }
        String nodeid = findTreeNode(text, lastSearchIndex);
        // Nothing at the index means the last match was passed or nothing matches; one retry from
        // the first match tells which.
        if (StringUtil.isEmpty(nodeid)) {
            lastSearchIndex = 1;
            nodeid = findTreeNode(text, lastSearchIndex);
            if (StringUtil.isEmpty(nodeid)) {
                getView().showTipNotification(ResManager.loadKDString("已完成搜索，没有找到搜索项。", "CatalogExplorerBasePluginV3_7",
                    "isc-iscx-platform-formplugin"));
            } else {
                TreeView tree = getView().getControl(TREE_KEY);
                tree.focusNode(new TreeNode("", nodeid, ""));
                treeNodeClick(null);
                getPageCache().put("last_search_text", text);
                getPageCache().put("last_search_index", String.valueOf(++lastSearchIndex));
            }
        } else {
            TreeView tree = getView().getControl(TREE_KEY);
            tree.focusNode(new TreeNode("", nodeid, ""));
            treeNodeClick(null);
            getPageCache().put("last_search_text", text);
            getPageCache().put("last_search_index", String.valueOf(++lastSearchIndex));
        }
    }

    /**
     * The index is 1-based, and the counter only rises after the contains check passes, so only
     * matching names are counted. Only catalog nodes are searched, as the root and type nodes are
     * not cached.
     */
    private String findTreeNode(String text, int index) {
        String pagecache = getPageCache().get(PAGE_CACHE_NODES);
        Map<String, Object> nodes = (Map<String, Object>)Json.toObject(pagecache);
        if (nodes == null) {
            return null;
        }
        int match = 0;
        for (Map.Entry<String, Object> entry : nodes.entrySet()) {
            Map<String, Object> value = (Map<String, Object>)entry.getValue();
            if (D.s(value.get("name")).contains(text) && index == ++match) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 删除目录方法入口
     */
    private void deleteCatalog() {
        String focusNodeId = getFocusNodeId();
        Map<String, Object> nodeData = getNodeData(focusNodeId);
        if ("$root".equals(focusNodeId) || nodeData == null) {
            getView().showTipNotification(
                ResManager.loadKDString("不允许新增、删除、编辑预置根节点", "CatalogExplorerBasePluginV3_18", "isc-iscx-platform-formplugin"));
            return;
        }

        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(focusNodeId, "iscx_catalog",
            QUERY_CATALOG_PROPERTIES);
        // The child query runs only for catalogs of a non-leaf type.
        if (!CatalogType.valueOf(catalog.getString("type")).isLeaf()) {
            DynamicObject[] children = queryCatalogChildrenById(D.l(focusNodeId));
            if (children.length > 0) {
                getView().showTipNotification(ResManager.loadKDString("该目录下有子目录，禁止删除",
                    "CatalogExplorerBasePluginV3_8", "isc-iscx-platform-formplugin"));
                return;
            }
        }
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete_card", this);
        getView().showConfirm(String.format(ResManager.loadKDString("确认要删除%s吗",
            "CatalogExplorerBasePluginV3_16", "isc-iscx-platform-formplugin"), nodeData.get("name")), "", MessageBoxOptions.YesNo,
            ConfirmTypes.Delete, confirmCallBacks, null, focusNodeId);
    }

    // 查询下一级目录
    private DynamicObject[] queryCatalogChildrenById(long id) {
        QFilter filter = new QFilter("parent", "=", id);
        return BusinessDataServiceHelper.load("iscx_catalog", QUERY_CATALOG_PROPERTIES, new QFilter[] {filter},
            "priority");
    }

    /**
     * 编辑目录
     */
    private void openEditCatalog() {
        // The editor gets the node's type, parent id and own id, and its close comes back as
        // editCatalog.
        String focusNodeId = getFocusNodeId();
        Map<String, Object> nodeData = getNodeData(focusNodeId);
        if ("$root".equals(focusNodeId) || nodeData == null) {
            getView().showTipNotification(
                ResManager.loadKDString("不允许新增、删除、编辑预置根节点", "CatalogExplorerBasePluginV3_18", "isc-iscx-platform-formplugin"));
            return;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("type", nodeData.get("type"));
        param.put("parent", nodeData.get("parentId"));
        param.put("catalogId", focusNodeId);
        FormOpener.showForm(this, "iscx_catalog_gen_editor", "", param, "editCatalog");
    }

    /**
     * 新增目录
     */
    private void openNewCatalog() {
        // New catalogs go under the focused node: on a type node a first-level catalog of that
        // type with parent 0; on a non-leaf catalog a catalog of its first child type with this
        // node as parent. Leaf catalogs get a message naming the level limit, and no editor opens.
        String focusNodeId = getFocusNodeId();
        Map<String, Object> nodeData = getNodeData(focusNodeId);
        Map<String, Object> param = new HashMap<>();
        if ("$root".equals(focusNodeId)) {
            getView().showTipNotification(
                ResManager.loadKDString("不允许新增、删除、编辑预置根节点", "CatalogExplorerBasePluginV3_18", "isc-iscx-platform-formplugin"));
        } else if (nodeData == null) {
            param.put("type", focusNodeId); // 类型节点的ID即为目录类型
            param.put("parent", 0L);
            FormOpener.showForm(this, "iscx_catalog_gen_editor", "", param, "addCatalog");
        } else {
            CatalogType type = CatalogType.valueOf(D.s(nodeData.get("type")));
            if (type.isLeaf()) {// 叶子类型不允许再创建子目录
                if (type == CatalogType.Module) {
                    getView().showTipNotification(ResManager.loadKDString("连接器只允许创建四级目录",
                        "CatalogExplorerBasePluginV3_11", "isc-iscx-platform-formplugin"));
                } else if (type == CatalogType.Common) {
                    getView().showTipNotification(ResManager.loadKDString("公共资源只允许创建一级目录",
                        "CatalogExplorerBasePluginV3_12", "isc-iscx-platform-formplugin"));
                } else if (type == CatalogType.Solution) {
                    getView().showTipNotification(ResManager.loadKDString("数据流方案只允许创建三级目录",
                        "CatalogExplorerBasePluginV3_13", "isc-iscx-platform-formplugin"));
                }
            } else {
                CatalogType child = findChildCatalogType(type);
                param.put("type", child.name());
                param.put("parent", D.l(focusNodeId)); // 创建的父ID，为当前节点，事实上在界面上获取的就是当前ID
                FormOpener.showForm(this, "iscx_catalog_gen_editor", "", param, "addCatalog");
            }
        }
    }

    /**
     * After an add, the focused node, the new catalog's parent, is clicked again to load it. After
     * an edit, the edited node's level is reloaded: its parent catalog, or for a first-level
     * catalog its type node, so expandChildren runs the parent_id or the type query.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("addCatalog".equals(evt.getActionId())) {
            // 重新计算层级关系
            treeNodeClick(null);
        } else if ("editCatalog".equals(evt.getActionId())) {
            // 重新加载所在层级，使修改后的目录节点显示新名称；一级目录挂在所属类型节点下
            Map<String, Object> data = getNodeData(getFocusNodeId());
            expandChildren("0".equals(D.s(data.get("parentId"))) ? D.s(data.get("type")) : D.s(data.get("parentId")));
        }
    }

    /**
     * Only a Yes on the delete_card confirm runs the delete operation on the id carried as custom
     * value. On success the deleted node's cached entry, still present, decides the new focus: its
     * type node for a first-level catalog, else its parent; the click then reloads that level and
     * removes the deleted node. On failure every error and validation message is shown in one
     * notification, each in 【】.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("delete_card".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "iscx_catalog",
                new Object[] {evt.getCustomVaule()}, OperateOption.create());
            if (operationResult.isSuccess()) {
                getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功", "CatalogExplorerBasePluginV3_14", "isc-iscx-platform-formplugin"));
                Map<String, Object> data = getNodeData(evt.getCustomVaule());
                TreeView tree = (TreeView)getView().getControl(TREE_KEY);
                if ("0".equals(D.s(data.get("parentId")))) {// 一级目录，聚焦到所属类型节点
                    tree.focusNode(new TreeNode("", D.s(data.get("type")), ""));
                } else {
                    tree.focusNode(new TreeNode("", D.s(data.get("parentId")), ""));
                }
                treeNodeClick(null);
            } else {
                List<IOperateInfo> infos = operationResult.getAllErrorOrValidateInfo();
                StringBuilder description = new StringBuilder();
                for (IOperateInfo info : infos) {
                    description.append('【').append(info.getMessage()).append('】');
                }
                getView().showErrorNotification(description.toString());
            }
        }
    }
}
