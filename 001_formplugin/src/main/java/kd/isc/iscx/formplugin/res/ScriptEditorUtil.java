/*
 * Moves script-editor form state between an IDataModel and a plain details map, and builds the
 * editor's autocomplete tips. The collect* methods read form fields and entry rows into maps and
 * lists. The bind* methods write those values back, skipping when the map is empty or the list key
 * is absent. setScriptEditorTips assembles tips from four sources: plain context variable names,
 * data-model resources whose schemas are walked recursively, the "depends" common-function rows
 * and, when the entity defines it, the "web_api_depends" rows. Web API references are stored as
 * small id/number/name/type maps and reloaded by id when bound.
 */
package kd.isc.iscx.formplugin.res;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.RefSchema;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.fn.AbstractFunction;

public class ScriptEditorUtil {

    /**
     * 保存脚本编辑结果
     *
     * @param details
     * @param model
     */
    public static void collectScript(Map<String, Object> details, IDataModel model) {
        // The "script" and "script_tag" keys written here are the ones bindScript reads back.
        String script = D.s(model.getValue("script"));
        String script_tag = D.s(model.getValue("script_tag"));
        details.put("script_tag", script_tag);
        details.put("script", script);
    }

    /**
     * 显示脚本编辑结果
     *
     * @param details
     * @param model
     */
    public static void bindScript(Map<String, Object> details, IDataModel model) {
        // An empty details map, as for a resource with nothing saved yet, leaves the form fields
        // untouched. A non-empty map that lacks these keys still sets both fields to null.
        if (!details.isEmpty()) {
            model.setValue("script_tag", details.get("script_tag"));
            model.setValue("script", details.get("script"));
        }
    }

    /**
     * 保存默认及扩展脚本编辑结果
     *
     * @param details
     * @param model
     */
    public static void collectScript2(Map<String, Object> details, IDataModel model) {
        // Same pairing as collectScript, but for the default and extension scripts; the four keys
        // match those read by bindScript2.
        details.put("default_script_tag", D.s(model.getValue("default_script_tag")));
        details.put("default_script", D.s(model.getValue("default_script")));
        details.put("ext_script_tag", D.s(model.getValue("ext_script_tag")));
        details.put("ext_script", D.s(model.getValue("ext_script")));
    }

    /**
     * 显示默认及扩展脚本编辑结果
     *
     * @param details
     * @param model
     */
    public static void bindScript2(Map<String, Object> details, IDataModel model) {
        if (!details.isEmpty()) {
            model.setValue("default_script_tag", details.get("default_script_tag"));
            model.setValue("default_script", details.get("default_script"));
            model.setValue("ext_script_tag", details.get("ext_script_tag"));
            model.setValue("ext_script", details.get("ext_script"));
        }
    }

    /**
     * 收集输入输出数据模型
     *
     * @param details
     * @param model
     */
    public static void collectDataModel2(Map<String, Object> details, IDataModel model) {
        // Both fields hold references as DynamicObject, and any other value type fails the cast.
        // Each is stored as the map from ResourceEditorUtil.toMap, from which bindDataModel2 later
        // reads only "id".
        DynamicObject input = (DynamicObject) model.getValue("input");
        DynamicObject output = (DynamicObject) model.getValue("output");
        details.put("input", ResourceEditorUtil.toMap(input));
        details.put("output", ResourceEditorUtil.toMap(output));
    }

    /**
     * 收集数据模型
     *
     * @param details
     * @param model
     */
    public static void collectDataModel(Map<String, Object> details, IDataModel model) {
        DynamicObject data_model = (DynamicObject) model.getValue("data_model");
        details.put("data_model", ResourceEditorUtil.toMap(data_model));
    }

    /**
     * 显示输入输出模型
     *
     * @param details
     * @param model
     */
    public static void bindDataModel2(Map<String, Object> details, IDataModel model) {
        if (!details.isEmpty()) {
            // Only the nested "id" of each stored map is set on the reference field, so no other
            // stored property is restored from the map.
            model.setValue("input", ResourceUtil.getValue(details, "input", "id"));
            model.setValue("output", ResourceUtil.getValue(details, "output", "id"));
        }
    }

    public static void setTimeout(Map<String, Object> details, IDataModel model) {
        // A missing timeout leaves the field at its current value, and only a present value is
        // written.
        Object timeout = details.get("timeout");
        if (timeout != null) {
            model.setValue("timeout", D.i(timeout));
        }
    }

    public static void collectTimeout(Map<String, Object> details, IDataModel model) {
        // The raw field value is stored, possibly null, and setTimeout skips a null on the next
        // bind.
        details.put("timeout", model.getValue("timeout"));
    }

    /**
     * 显示数据模型
     *
     * @param details
     * @param model
     */
    public static void bindDataModel(Map<String, Object> details, IDataModel model) {
        if (!details.isEmpty()) {
            model.setValue("data_model", ResourceUtil.getValue(details, "data_model", "id"));
        }
    }

    /**
     * 收集公用函数列表
     *
     * @param details
     * @param model
     */
    public static void collectDepends(Map<String, Object> details, IDataModel model) {
        // Each entry row becomes a map keyed like its columns. Rows with id 0 get a new id from
        // getId, so every saved entry carries a non-zero id that bindDepends puts back as the row
        // id.
        DynamicObjectCollection depends = model.getEntryEntity("depends");
        List<Map<String, Object>> list = new ArrayList<>(depends.size());
        for (DynamicObject item : depends) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", getId(item));
            map.put("function_ref", ResourceEditorUtil.toMap(item.getDynamicObject("function_ref")));
            map.put("function_alias", D.s(item.get("function_alias")));
            map.put("connector", D.s(item.get("connector")));
            list.add(map);
        }
        details.put("depends", list);
    }

    /**
     * 收集WebAPI列表
     *
     * @param details
     * @param model
     */
    public static void collectWebApiDepends(Map<String, Object> details, IDataModel model) {
        DynamicObjectCollection depends = model.getEntryEntity("web_api_depends");
        List<Map<String, Object>> list = new ArrayList<>(depends.size());
        for (DynamicObject item : depends) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", getId(item));
            map.put("web_api", toWebApiMap(item.getDynamicObject("web_api")));
            map.put("api_alias", D.s(item.get("api_alias")));
            map.put("api_connector", D.s(item.get("api_connector")));
            list.add(map);
        }
        details.put("web_api_depends", list);
    }

    /**
     * The fixed "type" value records the entity the id belongs to. A null reference stays null,
     * and webApiFromMap likewise treats a null or empty map as no reference.
     */
    public static Map<String, Object> toWebApiMap(DynamicObject webApi) {
        if (webApi == null) {
            return null;
        }
        Map<String, Object> ref = new HashMap<>(8);
        ref.put("id", webApi.get("id"));
        ref.put("number", webApi.get("number"));
        ref.put("name", webApi.getString("name"));
        ref.put("type", "isc_apic_webapi");
        return ref;
    }

    public static DynamicObject webApiFromMap(Map<String, Object> ref) {
        if (ref == null || ref.isEmpty()) {
            return null;
        }
        // Only the id from the map is used; number and name are loaded fresh from the store along
        // with the id.
        Long id = D.l(ref.get("id"));
        try {
            return BusinessDataServiceHelper.loadSingle(id, "isc_apic_webapi", "id,number,name");
        } catch (KDException e) {
            // A Web API that no longer exists raises this error code. Mapping it to null gives the
            // row an empty reference instead of failing the whole bind, while any other error is
            // rethrown.
            if ("bos.orm.read.dataNotExist".equals(e.getErrorCode().getCode())) {
                return null;
            }
            throw e;
        }
    }

    /**
     * An id of 0 marks a row that has not been saved. The generated id goes only into the returned
     * map and is not set on the row, so collecting the same unsaved row twice yields two different
     * ids.
     */
    private static long getId(DynamicObject item) {
        long id = item.getLong("id");
        if (id == 0L) {
            id = IDService.get().genLongId();
        }
        return id;
    }

    /**
     * 显示公用函数列表
     *
     * @param details
     * @param model
     */
    public static void bindDepends(Map<String, Object> details, IDataModel model) {
        // An absent key returns without touching the entries. Rows are appended with addNew rather
        // than replacing existing rows, so binding into a model that already has rows adds
        // duplicates.
        List<Map<String, Object>> list = (List<Map<String, Object>>) details.get("depends");
        if (list == null) {
            return;
        }
        DynamicObjectCollection depends = model.getDataEntity(true).getDynamicObjectCollection("depends");
        for (Map<String, Object> item : list) {
            DynamicObject o = depends.addNew();
            o.set("id", D.l(item.get("id")));
            o.set("function_ref", ResourceEditorUtil.fromMap((Map<String, Object>) item.get("function_ref")));
            o.set("function_alias", D.s(item.get("function_alias")));
            o.set("connector", D.s(item.get("connector")));
        }
    }

    /**
     * 显示WebAPI列表
     *
     * @param details
     * @param model
     */
    public static void bindWebApiDepends(Map<String, Object> details, IDataModel model) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) details.get("web_api_depends");
        if (list == null) {
            return;
        }
        DynamicObjectCollection depends = model.getDataEntity(true).getDynamicObjectCollection("web_api_depends");
        for (Map<String, Object> item : list) {
            DynamicObject o = depends.addNew();
            o.set("id", D.l(item.get("id")));
            // Each Web API is loaded separately by its stored id, and one that no longer exists
            // leaves the field null.
            o.set("web_api", webApiFromMap((Map<String, Object>) item.get("web_api")));
            o.set("api_alias", D.s(item.get("api_alias")));
            o.set("api_connector", D.s(item.get("api_connector")));
        }
    }

    /**
     * 设置脚本编辑器智能提示
     *
     * @param form
     * @param params
     * @param inner_variables
     * @param dataModelVars
     * @param withVarPrefix
     */
    public static void setScriptEditorTips(AbstractFormPlugin form, Map<String, Object> params,
            List<String> inner_variables, Map<String, String> dataModelVars, boolean withVarPrefix) {
        // The caller's list is copied because getInnerVarsTip appends function and Web API aliases
        // to it. The extended copy is published as "context_variables" alongside the tips.
        List<String> variables = new ArrayList<>(inner_variables);
        params.put("dynamic_tips", getInnerVarsTip(form, variables, dataModelVars, withVarPrefix));
        params.put("context_variables", variables);
    }

    private static List<Map<String, Object>> getInnerVarsTip(AbstractFormPlugin form, List<String> variables,
            Map<String, String> dataModelVars, boolean withVarPrefix) {
        IDataModel m = form.getView().getModel();
        // The row count serves both as the initial capacity and as the bound of the function-row
        // loop further down.
        int dependsCount = m.getEntryRowCount("depends");
        List<Map<String, Object>> innerTips = new ArrayList<>(dependsCount);
        for (String var : variables) {
            if (var.startsWith("$") || dataModelVars.containsKey(var)) { // 以 $ 开头的变量不在此生成提示，数据模型在后继循环处理。
                continue;
            }
            // Each plain name becomes a tip whose title and inserted text are the name itself.
            Map<String, Object> tip = new HashMap<>();
            tip.put("title", var);
            tip.put("text", var);
            innerTips.add(tip);
        }
        // Each entry maps a script variable to the form field holding its data-model reference,
        // and an empty field is skipped. For example, var "input" with withVarPrefix gives prefix
        // "input_", so its nested field "lines" becomes variable "input_lines"; without the flag
        // it would be "inputlines".
        for (Map.Entry<String, String> e : dataModelVars.entrySet()) {
            DynamicObject dataModel = (DynamicObject) m.getValue(e.getValue());
            if (dataModel == null) {
                continue;
            }
            String var = e.getKey();
            long resId = dataModel.getLong("id");
            String varPrefix = withVarPrefix ? var + "_" : var;
            List<Map<String, Object>> list = generateDynamicTips(resId, var, var, varPrefix);
            innerTips.addAll(list);
        }
        // The combined source/target loop tip is offered only when both "_srcs" and "_tars" are
        // mapped.
        if (dataModelVars.containsKey("_srcs") && dataModelVars.containsKey("_tars")) {
            String expr = "for([src, tar] : [_srcs, _tars]){/*数据行迭代*/ }";
            innerTips.add(newTips(expr, expr));
        }
        // Each function row yields one tip titled with the alias and the function name, falling
        // back to a fixed label. Its inserted text includes the function's parameter names, and
        // the alias is also added to the context variables.
        for (int i = 0; i < dependsCount; i++) {
            String alias = m.getEntryRowEntity("depends", i).getString("function_alias");
            String name = m.getEntryRowEntity("depends", i).getString("function_ref.name");
            Map<String, Object> tip = new HashMap<>();
            tip.put("title", alias + "(); // " + D.s(name, "公用函数"));
            tip.put("text", generateTipsText(m, i, alias));
            innerTips.add(tip);
            variables.add(alias);
        }
        // Not every form's entity has the Web API entry, so its presence is checked before reading
        // rows. Each Web API gives two tips, body-only and body/header/url, and its alias is added
        // to variables once per tip.
        if (m.getDataEntityType().getProperties().containsKey("web_api_depends")) {
            int webApiCount = m.getEntryRowCount("web_api_depends");
            for (int i = 0; i < webApiCount; i++) {
                String alias = m.getEntryRowEntity("web_api_depends", i).getString("api_alias");
                String name = m.getEntryRowEntity("web_api_depends", i).getString("web_api.name");
                Map<String, Object> tipX = new HashMap<>();
                tipX.put("title", alias + "(bodyParams); // " + D.s(name, "WebAPI"));
                tipX.put("text", alias + "(bodyParams);");
                innerTips.add(tipX);
                variables.add(alias);
                Map<String, Object> tip = new HashMap<>();
                tip.put("title", alias + "(bodyParams, headerParams, urlParams); // " + D.s(name, "WebAPI"));
                tip.put("text", alias + "(bodyParams, headerParams, urlParams);");
                innerTips.add(tip);
                variables.add(alias);
            }
        }
        return innerTips;
    }

    private static String generateTipsText(IDataModel m, int i, String alias) {
        long fnId = m.getEntryRowEntity("depends", i).getLong("function_ref.id");
        // A row with no function selected gets empty parentheses without loading any resource.
        if (fnId == 0L) {
            return alias + "();";
        }
        return alias + "(" + getParamsOfCommonFn(fnId) + ");";
    }

    private static String getParamsOfCommonFn(long fnId) {
        // The id must resolve to a function resource, or the cast fails. Input names are joined
        // with ", "; inputs a and b give "a, b".
        AbstractFunction fn = (AbstractFunction) ResourceUtil.getResource(fnId);
        StringBuilder s = new StringBuilder();
        for (IscApiParam.Field f : fn.getInputs()) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(f.getName());
        }
        return s.toString();
    }

    /**
     * 生成数据模型字段智能提示
     *
     * @param modelResId
     * @param varname
     * @param varlabel
     * @param varPrefix
     * @return
     */
    public static List<Map<String, Object>> generateDynamicTips(long modelResId, String varname, String varlabel,
            String varPrefix) {
        List<Map<String, Object>> tips = new ArrayList<>();
        // The id must belong to a data-model resource, or the cast fails. Tips for the variable
        // and its fields come first, then any loop tips for batch variables.
        StructSchema schema = ((AbstractDataModel) ResourceUtil.getResource(modelResId)).getDataType();
        appendMoreDynamicTips(tips, schema, varname, varlabel, null, varPrefix);
        appendMoreBatchTips(tips, varname, schema, varPrefix);
        return tips;
    }

    protected static void appendMoreBatchTips(List<Map<String, Object>> tips, String varname, StructSchema schema,
            String varPrefix) {
        // Only "$batch", "_srcs" and "_tars" get loop tips. For them, the row fields are offered
        // again under the loop variable ("data", "src", "tar") with fixed prefixes, whatever
        // varPrefix was passed.
        if ("$batch".equals(varname)) {
            String comment = ResManager.loadKDString("批处理数据行迭代", "ScriptEditorUtil_1", "isc-iscx-platform-formplugin",
                    new Object[0]);
            String expr = "for(data : $batch){/*" + comment + "*/ }";
            tips.add(newTips(expr, expr));
            appendMoreDynamicTips(tips, schema, "data",
                    ResManager.loadKDString("数据行", "ScriptEditorUtil_2", "isc-iscx-platform-formplugin", new Object[0]),
                    ResManager.loadKDString("只能用在 for(data : $batch){} 循环中", "ScriptEditorUtil_3", "isc-iscx-platform-formplugin",
                            new Object[0]),
                    "data_");
        } else if ("_srcs".equals(varname)) {
            String comment = ResManager.loadKDString("来源数据行迭代", "ScriptEditorUtil_4", "isc-iscx-platform-formplugin",
                    new Object[0]);
            String expr = "for(src : _srcs){/*" + comment + "*/ }";
            tips.add(newTips(expr, expr));
            appendMoreDynamicTips(tips, schema, "src",
                    ResManager.loadKDString("来源数据", "ScriptEditorUtil_5", "isc-iscx-platform-formplugin", new Object[0]),
                    ResManager.loadKDString("只能用在 for(src : _srcs){} 循环中", "ScriptEditorUtil_6", "isc-iscx-platform-formplugin",
                            new Object[0]),
                    "src_");
        } else if ("_tars".equals(varname)) {
            String comment = ResManager.loadKDString("目标数据行迭代", "ScriptEditorUtil_7", "isc-iscx-platform-formplugin",
                    new Object[0]);
            String expr = "for(tar : _tars){/*" + comment + "*/ }";
            tips.add(newTips(expr, expr));
            appendMoreDynamicTips(tips, schema, "tar",
                    ResManager.loadKDString("目标数据", "ScriptEditorUtil_8", "isc-iscx-platform-formplugin", new Object[0]),
                    ResManager.loadKDString("只能用在 for(tar : _tars){} 循环中", "ScriptEditorUtil_9", "isc-iscx-platform-formplugin",
                            new Object[0]),
                    "tar_");
        }
    }

    private static void appendMoreDynamicTips(List<Map<String, Object>> tips, StructSchema schema, String varname,
            String varlabel, String varremark, String varPrefix) {
        // The variable's own tip lists its direct fields as "children" and uses varname + "." as
        // its group. Nested struct fields are emitted as separate top-level tips by the Field
        // overload called for each field.
        Map<String, Object> item = newTips(varname, generateVarTitle(varname, varlabel, varremark));
        tips.add(item);
        List<Map<String, Object>> children = new ArrayList<>();
        for (int i = 0; i < schema.fieldCount(); i++) {
            Field f = schema.getField(i);
            appendMoreDynamicTips(f, tips, varname, varlabel, varPrefix);
            String name = f.getName();
            String label = f.getLabel();
            String title = generateVarTitle(name, label, null);
            // Collection fields get "[]" in the title, except directly under the batch variables,
            // where they are skipped. This matches the Field overload, which emits nothing for
            // those fields.
            if (f.getType() instanceof CollectionDataType) {
                if ("_srcs".equals(varname) || "_tars".equals(varname) || "$batch".equals(varname)) {
                    continue;
                }
                title = title + "[]";
            }
            children.add(newTips(name, title));
        }
        item.put("children", children);
        item.put("group", varname + ".");
    }

    private static String generateVarTitle(String name, String label, String remark) {
        // Examples: name "qty" with label "Quantity" gives "qty// Quantity", and with remark "r"
        // gives "qty// Quantity; r". When the label equals the name, the name alone is returned.
        if (name.equals(label)) {
            return name;
        } else if (remark == null) {
            return name + "// " + label;
        } else {
            return name + "// " + label + "; " + remark;

        }
    }

    private static void appendMoreDynamicTips(Field f, List<Map<String, Object>> tips, String parentVarName,
            String parentVarLabel, String varPrefix) {
        // The type is resolved in order: collection to its element type, then reference to its
        // entity. Only a struct result produces tips, so scalar fields end here with nothing
        // added.
        Object type = f.getType();
        boolean isArray = false;
        if (type instanceof CollectionDataType) {
            if ("_srcs".equals(parentVarName) || "_tars".equals(parentVarName) || "$batch".equals(parentVarName)) {
                return; // 批量数据变量下的集合字段不生成智能提示
            }
            type = ((CollectionDataType) type).getElementType();
            isArray = true;
        }
        if (type instanceof RefSchema) {
            type = ((RefSchema) type).getEntity();
        }
        if (type instanceof StructSchema) {
            // Example: parent "input", field "lines" as a collection of structs, prefix "input_".
            // This gives loop tip "for(input_lines : input.lines){...}" and assignment "var
            // input_lines = input.lines;// label". The recursion keeps the same prefix, so a
            // nested struct field "items" becomes "input_items", reached through
            // "input_lines.items".
            String varname = varPrefix + f.getName();
            String remark;
            if (isArray) {
                String comment = ResManager.loadKDString("分录行迭代", "ScriptEditorUtil_10", "isc-iscx-platform-formplugin",
                        new Object[0]);
                String expr = "for(" + varname + " : " + parentVarName + "." + f.getName() + "){/*" + comment + "*/ }";
                tips.add(newTips(expr, expr));
                remark = String.format(
                        ResManager.loadKDString("需要在 for( %1$s )循环中用或先给变量赋值：var %1$s", "ScriptEditorUtil_11",
                                "isc-iscx-platform-formplugin", new Object[0]),
                        varname);
            } else {
                remark = String.format(ResManager.loadKDString("需要先给变量赋值：var %s", "ScriptEditorUtil_12", "isc-iscx-platform-formplugin",
                        new Object[0]), varname);
            }
            String varlabel = parentVarLabel + "." + f.getLabel();
            String expr = "var " + varname + " = " + parentVarName + "." + f.getName() + ";// " + varlabel;
            tips.add(newTips(expr, expr));
            // "[]" is appended only after the assignment tip is built, so it shows only in the
            // nested variable's title and labels.
            if (isArray) {
                varlabel = varlabel + "[]";
            }
            appendMoreDynamicTips(tips, (StructSchema) type, varname, varlabel, remark, varPrefix);
        }
    }

    /**
     * Note the argument order: the first argument becomes the inserted "text" and the second
     * becomes the displayed "title".
     */
    public static Map<String, Object> newTips(String varname, String vartitle) {
        Map<String, Object> tips = new HashMap<>();
        tips.put("title", vartitle);
        tips.put("text", varname);
        return tips;
    }
}
