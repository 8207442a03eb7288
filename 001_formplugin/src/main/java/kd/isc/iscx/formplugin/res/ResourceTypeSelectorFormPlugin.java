/*
 * A form plugin that lets the user pick one resource type from a list and hands that type's
 * new-form id back to the parent view. Before binding, it resolves the catalog type from the
 * "catalog" parameter and stores it in the model's catalog_type field. Every list filter and the
 * group query read that field. After binding, it fills a card entry with groups from the database
 * in a fixed order, selects the first row and filters the list by it. Clicking a group link or
 * pressing Enter in the search box re-filters and reloads the list, and a nested data provider
 * fills in each row's logo URL and localized group text.
 */
package kd.isc.iscx.formplugin.res;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceTypeGroup;

/**
 * The plugin listens for hyperlink clicks on the group entry and for Enter in the search box, and
 * all filtering goes through the list control keyed by BILLLISTAP.
 */
public class ResourceTypeSelectorFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, SearchEnterListener {

    private static final String BILLLISTAP = "billlistap";
    private static final String ENTRYENTITY = "entryentity";
    private static final String GROUP = "group";
    private static final String TYPE_GROUP = "typegroup";
    private static final String LOGO = "icon_url";
    /**
     * This host name is replaced by the local address when logo URLs are built.
     */
    private static final String LOCALHOST = "localhost";
    private static final String PRIORITY = "priority";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        // The search listener is attached only when the group entry grid exists, so a form without
        // that grid gets neither listener.
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
            Search search = this.getControl("searchap");
            search.addEnterListener(this);
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // Empty search text leaves the list's previous filter in place.
        BillList billList = billListAfterSearchFilter(evt);
        refreshBillList(billList);
        // Only the selection moves back to the first group row; the list filter set from the
        // search text stays.
        setDefaultGroup();
    }

    private BillList billListAfterSearchFilter(SearchEnterEvent evt) {
        String searchText = evt.getText();
        BillList billList = this.getControl(BILLLISTAP);
        if (StringUtils.isNotEmpty(searchText)) {
            // Matches rows whose name or number contains the text, ignoring case, then adds the
            // catalog-type flag through decorateFilter.
            QFilter filter = new QFilter("name", "ilike", "%" + searchText + "%").or(new QFilter("number", "ilike", "%" + searchText + "%"));
            billList.getFilterParameter().setFilter(decorateFilter(filter));
        }
        return billList;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 分组列表超链接点击事件
        if (evt.getRowIndex() >= 0) {
            BillList billList = billListAfterGroupFilter(evt.getRowIndex());
            refreshBillList(billList);
        }
    }

    private void refreshBillList(BillList billList) {
        // Each refresh registers a fresh data provider before the redraw, so reloaded rows get
        // their logo and group text filled in.
        billList.addCreateListDataProviderListener(new resourceTypeDataProvider());
        sortResourceType();
        this.getView().updateView(BILLLISTAP);
    }

    private BillList billListAfterGroupFilter(int rowIndex) {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        String group = collection.get(rowIndex).getString(TYPE_GROUP);
        String groupCode = collection.get(rowIndex).getString("group_code");
        // The "ALL" row gives no group filter. Any other row maps its stored enum name to the
        // group value through ResourceTypeGroup.
        QFilter filter = "ALL".equals(groupCode) ? null : new QFilter("group", QCP.equals, ResourceTypeGroup.valueOf(groupCode).value());

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String menuResType = D.s(customParams.get("menu_iscx_res_type"));
        // A menu type that contains a dot is treated as a full type number and matched exactly,
        // combined with any group filter. Without a dot it only limits the group list, through the
        // prefix match in queryAllResourceGroup.
        if (menuResType != null && menuResType.contains(".")) {
            if (filter != null) {
                filter.and(new QFilter("number", QCP.equals, menuResType));
            } else {
                filter = new QFilter("number", QCP.equals, menuResType);
            }
        }

        BillList billList = this.getControl(BILLLISTAP);
        // decorateFilter can still return null when there is no group filter and no known catalog
        // type, which leaves the list unfiltered.
        billList.getFilterParameter().setFilter(decorateFilter(filter));
        return billList;
    }

    /**
     * Adds the catalog-type flag in front of the filter. For example, catalog type Module with
     * group filter G gives for_module = true AND G. Any other value, including "NONE", returns the
     * input unchanged, possibly null.
     */
    private QFilter decorateFilter(QFilter filter) {
        String catalogType = D.s(this.getModel().getValue("catalog_type"));
        if (CatalogType.Module.name().equals(catalogType)) {
            return new QFilter("for_module", QCP.equals, true).and(filter);

        } else if (CatalogType.Solution.name().equals(catalogType)) {
            return new QFilter("for_solution", QCP.equals, true).and(filter);

        } else if (CatalogType.Common.name().equals(catalogType)) {
            return new QFilter("for_common", QCP.equals, true).and(filter);
        }
        return filter;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = this.getControl(BILLLISTAP);
        billList.addCreateListDataProviderListener(new resourceTypeDataProvider());

        // catalog_type must be set here, before decorateFilter runs below and before
        // queryAllResourceGroup runs in afterBindData, since both read it from the model.
        this.getModel().setValue("catalog_type", getCatalogType());
        QFilter qFilter = null;
        String group = D.s(this.getView().getFormShowParameter().getCustomParam(GROUP));
        // The optional "group" custom parameter narrows the first list load.
        if (group != null) {
            qFilter = new QFilter(GROUP, QCP.equals, group);
        }
        billList.setFilter(decorateFilter(qFilter));
    }

    private String getCatalogType() {
        long catalogId = D.l(this.getView().getFormShowParameter().getCustomParam("catalog"));
        // A missing or zero catalog id gives "NONE". It matches no CatalogType branch, so no
        // catalog flag is applied anywhere.
        if (catalogId == 0) {
            return "NONE";
        }
        // Loads only the "type" field of the catalog record.
        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalogId, "iscx_catalog", "type");
        return catalog.getString("type");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        sortResourceType();
        // initResourceGroup already selects row 0 and filters by it. A matching group parameter
        // below overrides that default.
        initResourceGroup();
        String group = D.s(this.getView().getFormShowParameter().getCustomParam(GROUP));
        if (group != null) {
            DynamicObjectCollection collection = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRYENTITY);
            for (int i = 0; i < collection.size(); i++) {
                // The parameter is compared with typegroup, the displayed text, not with
                // group_code. The first matching row is selected and the list re-filtered by it.
                if (group.equals(collection.get(i).get(TYPE_GROUP))) {
                    CardEntry cardEntry = this.getControl(ENTRYENTITY);
                    cardEntry.selectRows(i);
                    refreshBillList(billListAfterGroupFilter(i));
                    return;
                }
            }
        }

    }

    private void sortResourceType() {
        BillList billList = this.getControl(BILLLISTAP);
        // Orders the list by the priority column.
        billList.setRowSort(PRIORITY, 1);
    }

    private void initResourceGroup() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRYENTITY);
        // The group entry is rebuilt from scratch on every call.
        entry.clear();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String menuResType = D.s(customParams.get("menu_iscx_res_type"));
        // The "All" row is offered only when no menu resource type was passed; otherwise row 0 is
        // the first real group.
        if (menuResType == null) {
            DynamicObject newEntry = entry.addNew();
            newEntry.set(TYPE_GROUP, ResManager.loadKDString("全部", "ResourceTypeSelectorFormPlugin_0", "isc-iscx-platform-formplugin", new Object[0]));
            newEntry.set("group_code", "ALL");
        }
        //顺序排序
        List<String> groupSort = Arrays.asList("数据模型", "数据抽取", "数据映射", "值转换", "数据加载", "事件模型", "数据编织", "公用函数");
        //数据库中存在的数据
        List<DataRow> dbGroupSort = queryAllResourceGroup();
        // Records groups already added, so each group shows once even if it comes up again in
        // either loop.
        Set<String> pageGroups = new HashSet<>(dbGroupSort.size());
        //按照设计顺序添加 group
        for (String s : groupSort) {
            // For each name in the fixed order, the inner loop looks for it in the query result.
            // Names absent from the database are skipped. A result returned in reverse order still
            // comes out in the fixed order.
            for (DataRow dataRow : dbGroupSort) {
                String group = D.s(dataRow.getValue(0));
                if (s.equals(group)) {
                    if (pageGroups.add(group)) {
                        ResourceTypeGroup typeGroup = ResourceTypeGroup.get(group);
                        group = typeGroup.loadKDString();
                        DynamicObject newEntry = entry.addNew();
                        newEntry.set("typegroup", group);
                        newEntry.set("group_code", typeGroup.name());
                    }
                    // Stops at the first match, since the query is DISTINCT.
                    break;
                }
            }
        }

        //添加不在 groupSort 定义的 group 数据
        for (DataRow dataRow : dbGroupSort) {
            String group = D.s(dataRow.getValue(0));
            // Groups outside the fixed list come next, in query result order.
            if (pageGroups.add(group)) {
                ResourceTypeGroup typeGroup = ResourceTypeGroup.get(group);
                group = typeGroup.loadKDString();
                DynamicObject newEntry = entry.addNew();
                newEntry.set("typegroup", group);
                newEntry.set("group_code", typeGroup.name());
            }
        }


        // The view is refreshed before row 0 is selected and filtered, so the selection applies to
        // the rebuilt rows.
        this.getView().updateView(ENTRYENTITY);

        setDefaultGroup();
        BillList billList = billListAfterGroupFilter(0);
        refreshBillList(billList);

    }

    private void setDefaultGroup() {
        CardEntry cardEntry = this.getControl(ENTRYENTITY);
        cardEntry.selectRows(0);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        // Only the "next" operation is handled, and it needs exactly one selected row.
        if ("next".equals(eventArgs.getOperateKey())) {
            BillList billList = this.getControl(BILLLISTAP);
            ListSelectedRowCollection selectResources = billList.getSelectedRows();
            if (selectResources.size() == 1) {
                returnResourceFormId(selectResources);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择一种类型。", "ResourceTypeSelectorFormPlugin_1", "isc-iscx-platform-formplugin", new Object[0]));
            }
        }
    }

    private void returnResourceFormId(ListSelectedRowCollection selectResources) {
        String number = selectResources.get(0).getNumber();
        // Resolves the selected row's number to its ResourceType, returns that type's new form id
        // to the parent and closes this form.
        ResourceType resource = ResourceType.get(number);
        this.getView().returnDataToParent(resource.getNewFormId());
        this.getView().close();
    }

    private List<DataRow> queryAllResourceGroup() {
        String sql;
        // Same choice as decorateFilter: rows flagged for the catalog type, or every row when the
        // type is not recognized.
        String catalogType = (String) this.getModel().getValue("catalog_type");
        if (CatalogType.Module.name().equals(catalogType)) {
            sql = "SELECT DISTINCT FGROUP FROM T_ISCX_RES_TYPE WHERE for_module = '1'";
        } else if (CatalogType.Solution.name().equals(catalogType)) {
            sql = "SELECT DISTINCT FGROUP FROM T_ISCX_RES_TYPE WHERE for_solution = '1'";
        } else if (CatalogType.Common.name().equals(catalogType)) {
            sql = "SELECT DISTINCT FGROUP FROM T_ISCX_RES_TYPE WHERE for_common = '1'";
        } else {
            // WHERE 1=1 lets the optional AND clause below be appended the same way in every
            // branch.
            sql = "SELECT DISTINCT FGROUP FROM T_ISCX_RES_TYPE WHERE 1=1";
        }
        List<Object> values = new ArrayList<Object>();
        List<Integer> types = new ArrayList<Integer>();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String menuResType = D.s(customParams.get("menu_iscx_res_type"));
        if (menuResType != null) {
            // Prefix match on the type number, bound as a VARCHAR parameter. For example, menu
            // type "abc" matches "abc" and "abc.x". The values and types lists must stay in step.
            sql += " AND fnumber like ?";
            values.add(menuResType + "%");
            types.add(Types.VARCHAR);
        }
        // The connection is closed in finally even if the query throws.
        Connection cn = TX.__getConnection("ISCB", true);
        try {
            return DbUtil.executeList(cn, sql, values, types);
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * One instance acts as both the list data provider and the listener that installs it.
     */
    static class resourceTypeDataProvider extends ListDataProvider implements CreateListDataProviderListener {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // Empty pages are returned unchanged. The first row's type decides for the whole page,
            // since all rows share one entity type.
            if (!rows.isEmpty()) {
                DynamicObject row = rows.get(0);
                DynamicObjectType type = row.getDataEntityType();
                if (type.getProperties().containsKey(LOGO)) {
                    setFieldData(rows);
                }
            }

            return rows;
        }

        private void setFieldData(DynamicObjectCollection rows) {
            // The domain context URL with "localhost" swapped for this machine's address.
            String url = UrlService.getDomainContextUrl().replace(LOCALHOST, NetUtil.getLocalAddress());
            for (DynamicObject e : rows) {
                // Each logo path comes from the row's number; for example, number "x.y" gives
                // ".../isc_res_type_logo/x.y.png".
                e.set(LOGO, url + "/kingdee/isc/isc_res_type_logo/" + D.s(e.get("number") + ".png"));
                // The stored group code is overwritten in the row with its localized text, for
                // display only.
                e.set(GROUP, ResourceTypeGroup.get(e.getString(GROUP)).loadKDString());
            }
        }

        @Override
        public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
            // Installs this instance as the list's data provider.
            args.setListDataProvider(this);
        }
    }

}
