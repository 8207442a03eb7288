/*
 * Helpers for forms that reference iscx_resource records: they replace the platform's default F7
 * pick and detail-view behaviour with the resource select form and resource editors, and convert
 * resources and entry rows to and from plain maps. A selector listener opens iscx_res_select with
 * the clicked field name as customData, and the host form must pass its close callback to
 * closedResourceSelector, which writes the chosen id back into that field. The editor openers load
 * the resource, choose a caption prefix and form id from its type and tenant, and open it. Catalog
 * helpers turn a slash-separated long_number into display names or ids.
 */
package kd.isc.iscx.formplugin.res;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

public class ResourceEditorUtil {

    /**
     * Cancels the platform's own detail view and opens a resource form instead: resource editor
     * plugins get the editor2 path with its inherited readOnly flag, while any other form gets the
     * always read-only viewer1.
     */
    private static final class BeforeF7ViewDetailEventConsumer implements Consumer<BeforeF7ViewDetailEvent> {

        private final AbstractFormPlugin form;

        private BeforeF7ViewDetailEventConsumer(AbstractFormPlugin form) {
            this.form = form;
        }

        @Override
        public void accept(BeforeF7ViewDetailEvent e) {
            e.setCancel(true);
            if (form instanceof AbstractResourceEditorFormPlugin) {
                openResourceViewer(D.l(e.getPkId()), form);
            } else {
                openResourceViewer1(D.l(e.getPkId()), form);
            }
        }
    }

    /**
     * One instance is shared by every field it was bound to, so per-field behaviour comes only
     * from the event's property name.
     */
    private static final class IscxBeforeF7SelectListener implements BeforeF7SelectListener {

        private final AbstractFormPlugin form;
        /**
         * Stays null when built with the fields-only constructor; buildFilters then sends just the
         * field's own filter.
         */
        private List<Map<String, Object>> customeFilters;
        /**
         * Stays null unless the three-argument constructor is used; when set, it is merged last
         * into the select form's parameters.
         */
        private Map<String, Object> customeParams;

        /**
         * IscxBeforeF7SelectListener
         *
         * @param form   form
         * @param fields fields
         */
        private IscxBeforeF7SelectListener(AbstractFormPlugin form, String... fields) {
            this.form = form;

            // Validation runs once when the listener is built, so a bad field makes binding fail
            // before any control gets the listener, not later on the first click.
            String formId = form.getView().getFormShowParameter().getFormId();
            for (String field : fields) {
                DynamicProperty property = EntityMetadataCache.getDataEntityType(formId).getProperty(field);
                if (!(property instanceof BasedataProp)) {
                    throw new IscBizException(String.format(ResManager.loadKDString("元数据【%1$s】的【%2$s】字段必须是基础资料类型并且类型是（iscx_resource）",
                        "ResourceEditorUtil_21", "isc-iscx-platform-formplugin"), formId, field));
                }
                BasedataProp basedataProp = (BasedataProp)property;
                String baseEntityId = basedataProp.getBaseEntityId();
                // A base-data field pointing at any other entity is rejected with the same message
                // as a non-base-data field.
                if (!"iscx_resource".equals(baseEntityId)) {
                    throw new IscBizException(String.format(ResManager.loadKDString("元数据【%1$s】的【%2$s】字段必须是基础资料类型并且类型是（iscx_resource）",
                        "ResourceEditorUtil_21", "isc-iscx-platform-formplugin"), formId, field));
                }
            }
        }

        /**
         * IscxBeforeF7SelectListener
         *
         * @param form           form
         * @param customeFilters customeFilters
         * @param fields         fields
         */
        private IscxBeforeF7SelectListener(AbstractFormPlugin form, List<Map<String, Object>> customeFilters, String... fields) {
            this(form, fields);
            this.customeFilters = customeFilters;
        }

        /**
         * IscxBeforeF7SelectListener
         *
         * @param form           form
         * @param customeFilters customeFilters
         * @param customeParams  customeParams
         * @param fields         fields
         */
        private IscxBeforeF7SelectListener(AbstractFormPlugin form, List<Map<String, Object>> customeFilters, Map<String, Object> customeParams,
            String... fields) {
            this(form, fields);
            this.customeFilters = customeFilters;
            this.customeParams = customeParams;
        }

        @Override
        public void beforeF7Select(BeforeF7SelectEvent e) {
            // Only a real F7 button click is intercepted; other triggers of the event keep the
            // default behaviour.
            if (((BasedataEdit)e.getSource()).isF7Click()) {
                e.setCancel(true);

                String formId = form.getView().getFormShowParameter().getFormId();
                // 获取字段名称
                String prop = e.getProperty().getName();
                // 获取动态页面字段的过滤条件
                List<Map<String, Object>> filters = buildFilters(formId, prop);
                Map<String, Object> params = new HashMap<>(1);
                params.put("filters", filters);
                // customData carries the field name through the select form and back, so
                // closedResourceSelector knows which field to set.
                params.put("customData", prop);
                if (customeParams != null) {
                    // Merged after filters and customData, so a custom entry with either key
                    // replaces the value built here.
                    params.putAll(customeParams);
                }
                FormOpener.showForm(form, "iscx_res_select",
                    ResManager.loadKDString("资源选择", "ResourceEditorUtil_3", "isc-iscx-platform-formplugin"), params,
                    RESOURCE_SELECT_CLOSED_KEY);
            }
        }

        /**
         * 获取动态页面字段的过滤条件
         *
         * @param formId form id
         * @param prop   prop
         * @return List<Map < String, Object>>
         */
        private List<Map<String, Object>> buildFilters(String formId, String prop) {
            // The field's configured base-data filter is rebuilt against the iscx_resource entity,
            // and only the top-level property, comparison and value of the resulting QFilter are
            // copied into the map sent to the select form.
            FilterCondition filterCondition = EntityMetadataCache.getBaseDataFieldFilterMeta(formId, prop);

            FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType("iscx_resource"), filterCondition);
            filterBuilder.buildFilter();
            QFilter qFilter = filterBuilder.getQFilter();

            List<Map<String, Object>> filters = new ArrayList<>();
            Map<String, Object> f = new HashMap<>();
            f.put("property", qFilter.getProperty());
            f.put("cp", qFilter.getCP());
            f.put("value", qFilter.getValue());
            filters.add(f);

            // form传过来的过滤条件
            if (customeFilters != null && !customeFilters.isEmpty()) {
                // Custom filters are appended after the field filter, so the select form receives
                // the field filter first.
                filters.addAll(customeFilters);
            }
            return filters;
        }
    }

    /**
     * Action id shared by the select form opened in beforeF7Select and the check in
     * closedResourceSelector; both must use the same value for the round trip to work.
     */
    public static final String RESOURCE_SELECT_CLOSED_KEY = "resource_select_closed_key";

    /**
     * 绑定资源明细查看器事件
     *
     * @param form   form
     * @param fields fields
     */
    public static void bindResourceDetailsViewer(AbstractFormPlugin form, String... fields) {
        // A single consumer serves all fields; each named control must be a BasedataEdit or the
        // cast throws ClassCastException.
        Consumer<BeforeF7ViewDetailEvent> listener = new BeforeF7ViewDetailEventConsumer(form);
        for (String field : fields) {
            BasedataEdit f7 = (BasedataEdit)form.getView().getControl(field);
            f7.addBeforeF7ViewDetailListener(listener);
        }
    }

    /**
     * 绑定资源选择器
     *
     * @param form   form
     * @param fields fields
     */
    public static void bindResourceSelector(AbstractFormPlugin form, String... fields) {
        // The constructor validates every field before the loop, so an invalid field stops binding
        // for all of them.
        BeforeF7SelectListener listener = new IscxBeforeF7SelectListener(form, fields);
        for (String field : fields) {
            BasedataEdit f7 = (BasedataEdit)form.getView().getControl(field);
            f7.addBeforeF7SelectListener(listener);
        }
    }

    /**
     * 绑定资源选择器
     *
     * @param form        form
     * @param customeFilters filters
     * @param fields      fields
     */
    public static void bindResourceSelector(AbstractFormPlugin form, List<Map<String, Object>> customeFilters, String... fields) {
        BeforeF7SelectListener listener = new IscxBeforeF7SelectListener(form, customeFilters, fields);
        for (String field : fields) {
            BasedataEdit f7 = (BasedataEdit)form.getView().getControl(field);
            f7.addBeforeF7SelectListener(listener);
        }
    }

    /**
     * 绑定资源选择器
     *
     * @param form          form
     * @param customeFilters filters
     * @param customeParams  params
     * @param fields        fields
     */
    public static void bindResourceSelector(AbstractFormPlugin form, List<Map<String, Object>> customeFilters, Map<String, Object> customeParams,
        String... fields) {
        BeforeF7SelectListener listener = new IscxBeforeF7SelectListener(form, customeFilters, customeParams, fields);
        for (String field : fields) {
            BasedataEdit f7 = (BasedataEdit)form.getView().getControl(field);
            f7.addBeforeF7SelectListener(listener);
        }
    }

    /**
     * 关闭资源选择器
     *
     * @param form form
     * @param evt  evt
     */
    public static void closedResourceSelector(AbstractFormPlugin form, ClosedCallBackEvent evt) {
        // Callbacks from other child forms are ignored, so the host can pass every close event
        // here.
        if (RESOURCE_SELECT_CLOSED_KEY.equals(evt.getActionId())) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>)evt.getReturnData();
            if (returnData != null) {
                // Sets the field named by customData to the returned id; when no data comes back
                // the field is left unchanged.
                form.getView().getModel().setValue(D.s(returnData.get("customData")), returnData.get("id"));
            }
        }
    }

    /**
     * 打开资源编辑器
     *
     * @param id       id
     * @param form     form
     * @param callBack callBack
     */
    public static void openResourceEditor(long id, AbstractFormPlugin form, String callBack) {
        openResourceEditor(id, form, false, callBack);
    }

    /**
     * 打开资源编辑器
     *
     * @param id       id
     * @param form     form
     * @param isCopy   isCopy
     * @param callBack callBack
     */
    public static void openResourceEditor(long id, AbstractFormPlugin form, boolean isCopy, String callBack) {
        // Only type, dev_tenant and name are loaded, which is all the caption, prefix and flag
        // logic below reads.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource", "type,dev_tenant,name");
        ResourceType type = ResourceType.get(res.getString("type.id"));
        // Precedence is Copy, then Update, then Extend, then View; for example a non-copy open of
        // a resource owned by another tenant whose type is not extensible yields View, so readOnly
        // is true and isExtensible false.
        CaptionPrefix prefix = makeCaptionPrefix(isCopy, res, type);
        String caption = prefix.label() + " - " + type.getName();
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("is_copy", isCopy);
        // Lets FormOpener add parameters taken from the current view, passing the key source_app.
        FormOpener.buildOpenFormParam(form.getView(), params, new String[] {"source_app"});
        // 设置参数：查看环境下变成只读
        params.put("readOnly", prefix == CaptionPrefix.View);
        params.put("isExtensible", prefix == CaptionPrefix.Extend);
        // Copying opens the type's new-resource form; every other case opens the edit form.
        String formId = isCopy ? type.getNewFormId() : type.getEditFormId();
        // Forms whose id contains flow_diagram open as a tab and get the resource name appended to
        // the caption to tell tabs apart.
        if (formId.contains("flow_diagram")) {
            caption = caption + " : " + res.getString("name");
            FormOpener.showTabForm(form, formId, caption, params, callBack);
        } else {
            FormOpener.showForm(form, formId, caption, params, callBack);
        }
    }

    private static CaptionPrefix makeCaptionPrefix(boolean isCopy, DynamicObject res, ResourceType type) {
        if (isCopy) {
            return CaptionPrefix.Copy;
        }
        // Ownership wins over extensibility: a tenant that developed the resource always edits it
        // directly.
        boolean updatable = isUpdatable(res);
        if (updatable) {
            return CaptionPrefix.Update;
        }
        if (type.isExtensible()) {
            return CaptionPrefix.Extend;
        }
        return CaptionPrefix.View;
    }

    /**
     * Unlike openResourceEditor, the read-only state is inherited from the host form's own
     * readOnly parameter rather than derived from the resource, and the new-resource form id is
     * always used.
     */
    public static void openResourceEditor2(long id, AbstractFormPlugin form) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource", "type,dev_tenant,name");
        ResourceType type = ResourceType.get(res.getString("type.id"));
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("openResourceEditor2", Boolean.TRUE);
        boolean readOnly = D.x(form.getView().getFormShowParameter().getCustomParam("readOnly"));
        params.put("readOnly", readOnly);
        boolean updatable = isUpdatable(res);
        // Readonly host gives View; otherwise the owning tenant gives Update and everyone else
        // gets Extend, even when the type is not extensible.
        String caption = (readOnly ? CaptionPrefix.View.label() : updatable ? CaptionPrefix.Update.label() : CaptionPrefix.Extend.label()) + " - " + type.getName();
        String formId = type.getNewFormId();
        FormOpener.showForm(form, formId, caption, params, "refresh_list");
    }

    /**
     * Writes id, openResourceEditor2 and readOnly into the caller's map, so the caller's params
     * are changed; no caption is passed.
     */
    public static void openResourceEditorByImport(long id, AbstractFormPlugin form, Map<String, Object> params, String callback) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource", "type,dev_tenant,name");
        ResourceType type = ResourceType.get(res.getString("type.id"));
        String formId = type.getNewFormId();
        params.put("id", id);
        params.put("openResourceEditor2", Boolean.TRUE);
        boolean readOnly = D.x(form.getView().getFormShowParameter().getCustomParam("readOnly"));
        params.put("readOnly", readOnly);
        FormOpener.showForm(form, formId, null, params, callback);
    }

    /**
     * Same behaviour as openResourceEditor2; kept as the entry point used by the detail-view
     * consumer for resource editor plugins.
     */
    public static void openResourceViewer(long id, AbstractFormPlugin form) {
        openResourceEditor2(id, form);

    }

    /**
     * Always read-only and uses the type's edit form, with a caption of type name, a hyphen and
     * the resource name.
     */
    public static void openResourceViewer1(long id, AbstractFormPlugin form) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource", "type,dev_tenant,name");
        ResourceType type = ResourceType.get(res.getString("type.id"));
        String caption = type.getName() + "-" + res.get("name");
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("readOnly", Boolean.TRUE);
        FormOpener.showForm(form, type.getEditFormId(), caption, params, "refresh_list");
    }

    /**
     * Inverse of toMap(Resource): the map's type entry names the entity to load, for example
     * iscx_resource, and its id the record; a null or empty map gives null.
     */
    public static DynamicObject fromMap(Map<String, Object> ref) {
        if (ref != null && !ref.isEmpty()) {
            Long id = D.l(ref.get("id"));
            String entity = D.s(ref.get("type"));
            return BusinessDataServiceHelper.loadSingle(id, entity, "id,number,name,type.id,type.number,type.name");
        }
        return null;
    }

    public static Map<String, Object> toMap(DynamicObject f7) {
        return ResEditorUtil.toMap(f7);
    }

    /**
     * Builds a reference map with $ref set to true; a null resource gives null rather than an
     * empty map.
     */
    public static Map<String, Object> toMap(Resource res) {
        if (res == null) {
            return null;
        }
        Map<String, Object> ref = new HashMap<>(8);
        ref.put("$ref", Boolean.TRUE);
        ref.put("type", "iscx_resource");
        ref.put("id", res.getId());
        ref.put("number", res.getNumber());
        ref.put("name", res.getName());
        return ref;
    }

    /**
     * Ownership test: the current request's tenant must equal the resource's dev_tenant, compared
     * with Objects.equals so two nulls count as equal.
     */
    public static boolean isUpdatable(DynamicObject res) {
        return Objects.equals(RequestContext.get().getTenantId(), res.get("dev_tenant"));
    }

    /**
     * An extension record with no ext_tenant may be extended by any tenant; otherwise only by that
     * tenant.
     */
    public static boolean isExtensible(DynamicObject ext) {
        String ext_tenant = D.s(ext.get("ext_tenant"));
        if (ext_tenant == null) {
            return true;
        }
        return Objects.equals(RequestContext.get().getTenantId(), ext_tenant);
    }

    /**
     * Flattens each entry row into a map keyed by property name, in the entity type's property
     * order; nested DynamicObject values become reference maps, other values are stored as they
     * are, and an empty collection gives an empty list.
     */
    public static List<Map<String, Object>> toList(DynamicObjectCollection entries) {
        List<Map<String, Object>> list = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            Map<String, Object> map = new HashMap<>();
            DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                Object value = entry.get(propertyName);
                if (value instanceof DynamicObject) {
                    map.put(propertyName, toMap((DynamicObject)value));
                } else {
                    map.put(propertyName, value);
                }
            }
            list.add(map);
        }
        return list;
    }

    /**
     * Works in place: the passed collection is cleared first and also returned, so a null or empty
     * dataList leaves it empty.
     */
    public static DynamicObjectCollection toObjectCollection(DynamicObjectCollection entries, List<Map<String, Object>> dataList) {
        entries.clear();
        if (!CollectionUtils.isEmpty(dataList)) {
            for (Map<String, Object> data : dataList) {
                addEntryAndSetData(entries, data);
            }
        }
        return entries;
    }

    @SuppressWarnings("unchecked")
    private static void addEntryAndSetData(DynamicObjectCollection entries, Map<String, Object> data) {
        DynamicObject entry = entries.addNew();
        DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
        for (Map.Entry<String, Object> dataEntry : data.entrySet()) {
            String key = dataEntry.getKey();
            Object value = dataEntry.getValue();
            IDataEntityProperty p = properties.get(key);
            if (p != null) {
                if (p instanceof BasedataProp) {
                    entry.set(key, ResourceEditorUtil.fromMap((Map<String, Object>)value));
                } else {
                    entry.set(key, value);
                }
            }
        }
        // Rows whose map gave no id, or an id of zero, get a freshly generated long id so each new
        // row has a primary key.
        if (D.l(entry.getPkValue()) == 0) {
            entry.set("id", ID.genLongId());
        }
    }

    /**
     * This and the following methods delegate to ResEditorUtil with the same arguments and add no
     * logic of their own.
     */
    public static long createResource(String type, String number, String name, String remark,
        DynamicObject catalog,
        Map<String, Object> details) {
        return ResEditorUtil
                .createResource(type, number, name, remark, catalog, details);
    }

    public static DynamicObject createResourceDynamic(String type, String number, String name, String remark,
        DynamicObject catalog,
        Map<String, Object> details) {
        return ResEditorUtil
                .createResourceDynamic(type, number, name, remark, catalog, details);
    }

    public static void setInputAndOutputFromDataProvider(Map<String, Object> details, DynamicObject data_provider) {
        ResEditorUtil
                .setInputAndOutputFromDataProvider(details, data_provider);
    }

    public static void updateResource(DynamicObject res, String number, String name, String remark,
        DynamicObject catalog,
        Map<String, Object> details) {
        ResEditorUtil
                .updateResource(res, number, name, remark, catalog, details);
    }

    public static void extendsResource(DynamicObject ext, Map<String, Object> details,
        Map<String, Object> originalDetails) {
        ResEditorUtil
                .extendsResource(ext, details, originalDetails);
    }

    /**
     * Returns display names from the top catalog down; a missing resource or catalog gives an
     * empty list, while a non-positive id throws.
     */
    public static List<String> getResourceCatalogPath(long id) {
        if (id <= 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("建议您最好传一个有效的资源id，您传id的是：%s", "ResourceEditorUtil_26",
                "isc-iscx-platform-formplugin"), id));
        }
        QFilter q = new QFilter("id", "=", id);
        DynamicObject resource =
            BusinessDataServiceHelper.loadSingle("iscx_resource", "catalog", new QFilter[] {q});
        if (resource == null) {
            return new ArrayList<>();
        }
        // The catalog reference loaded as field catalog is read through its catalog_id key.
        long catalogId = resource.getLong("catalog_id");
        DynamicObject catalog =
                BusinessDataServiceHelper.loadSingle("iscx_catalog", "long_number,name", new QFilter[] {new QFilter("id", "=", catalogId)});
        if (catalog == null) {
            return new ArrayList<>();
        }
        return getCatalogPathByLongNumber(catalog.getString("long_number"));
    }

    /**
     * Returns catalog ids rather than names, and no id check is made here.
     */
    public static List<String> getResourceCatalogIdsPath(long catalogId) {
        DynamicObject catalog =
                BusinessDataServiceHelper.loadSingle("iscx_catalog", "long_number,name", new QFilter[] {new QFilter("id", "=", catalogId)});
        if (catalog == null) {
            return new ArrayList<>();
        }
        String[] long_numbers = catalog.getString("long_number").split("/");
        List<String> result = new ArrayList<>();
        for (int i = 0; i < long_numbers.length; i++) {
            // Each segment is looked up by its bare number, not by the accumulated long number;
            // segments that find no catalog are skipped, so the list can be shorter than the path
            // depth.
            QFilter qFilter = new QFilter("number", "=", long_numbers[i]);
            catalog = BusinessDataServiceHelper.loadSingle("iscx_catalog", new QFilter[] {qFilter});

            if (catalog != null) {
                result.add(catalog.getString("id"));
            }
        }
        return result;
    }

    /**
     * The result always has one element per segment; for example a/b/c yields the top label for a,
     * then the name found for a/b, then the one for a/b/c.
     */
    public static List<String> getCatalogPathByLongNumber(String longNumber) {
        String[] long_numbers = longNumber.split("/");
        List<String> result = new ArrayList<>();
        // 第一个编号代表的是顶级的目录
        String firstName = CatalogType.valueOf(toUpperCaseFirstChar(long_numbers[0])).label();
        result.add(firstName);
        String dynamicLongNumber = long_numbers[0];
        // 逐级加上/value拼出长编码动态查询子级目录，
        // 如果查询不到，就往list中塞 '空'
        for (int i = 1; i < long_numbers.length; i++) {
            // Deeper levels are matched by the accumulated long number, so a level is found only
            // when its full prefix path matches.
            dynamicLongNumber = dynamicLongNumber + "/" + long_numbers[i];
            QFilter qFilter = new QFilter("long_number", "=", dynamicLongNumber);
            DynamicObject catalog =
                BusinessDataServiceHelper.loadSingle("iscx_catalog", "name", new QFilter[] {qFilter});
            if (catalog == null) {
                // A missing level is shown as the localized placeholder, keeping later names at
                // their depth position.
                result.add(ResManager.loadKDString("空", "ResourceEditorUtil_20",
                    "isc-iscx-platform-formplugin"));
            } else {
                result.add(catalog.getString("name"));
            }
        }
        return result;
    }

    /**
     * Null or empty input is returned unchanged; otherwise the rest of the string is lowercased
     * too, so fOO becomes Foo.
     */
    public static String toUpperCaseFirstChar(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        char firstChar = Character.toUpperCase(str.charAt(0));
        return firstChar + str.substring(1).toLowerCase();
    }

    /**
     * No field list is given, so the record is loaded with the entity's fields as chosen by the
     * service.
     */
    public static DynamicObject getDynamicObjectRes(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
    }

    /**
     * Caption prefixes for editor windows, also used by makeCaptionPrefix to set the readOnly and
     * isExtensible parameters.
     */
    private enum CaptionPrefix {
        Copy(new MultiLangEnumBridge("复制", "ResourceEditorUtil_27", "isc-iscx-platform-formplugin")), //
        Update(new MultiLangEnumBridge("修改", "ResourceEditorUtil_28", "isc-iscx-platform-formplugin")), //
        Extend(new MultiLangEnumBridge("扩展", "ResourceEditorUtil_29", "isc-iscx-platform-formplugin")), //
        View(new MultiLangEnumBridge("查看", "ResourceEditorUtil_30", "isc-iscx-platform-formplugin"));

        private final MultiLangEnumBridge label;

        CaptionPrefix(MultiLangEnumBridge label) {
            this.label = label;
        }

        /**
         * The bridge loads the localized text each time this is called, so the caption follows the
         * current language.
         */
        public String label() {
            return this.label.loadKDString();
        }
    }

}
