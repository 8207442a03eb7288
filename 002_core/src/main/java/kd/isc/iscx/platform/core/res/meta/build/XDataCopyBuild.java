/*
 * Turns one data-copy start plan into the set of integration resources that carry out the copy: an
 * input model, an output model, optional data combinations and relation readers, optional script
 * read and script mapping resources, a field mapping, and load resources. All of the work runs in
 * the constructor. initParams reads the plan and fills the shared fields (schemas, script tags,
 * target actions and relation lists), and build then creates the resources in a fixed order. Later
 * steps read models, maps and numbers that earlier steps stored. Callers read the results
 * afterwards through the getters, mainly getBuildResList and the per-batch-size lookups.
 */
package kd.isc.iscx.platform.core.res.meta.build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.build.bean.XActionObj;
import kd.isc.iscx.platform.core.res.meta.build.bean.XDataComb;
import kd.isc.iscx.platform.core.res.meta.build.bean.XDataCombInit;
import kd.isc.iscx.platform.core.res.meta.build.bean.load.XDataCombAction;
import kd.isc.iscx.platform.core.res.meta.build.bean.load.XEntityAction;
import kd.isc.iscx.platform.core.res.meta.build.bean.load.XScriptBatchLoad;
import kd.isc.iscx.platform.core.res.meta.build.bean.load.XScriptLoad;
import kd.isc.iscx.platform.core.res.meta.build.bean.load.XTableAction;
import kd.isc.iscx.platform.core.res.meta.build.bean.mapping.XFieldMapping;
import kd.isc.iscx.platform.core.res.meta.build.bean.mapping.XScriptMapping;
import kd.isc.iscx.platform.core.res.meta.build.bean.query.XEntriesRead;
import kd.isc.iscx.platform.core.res.meta.build.bean.query.XReferRead;
import kd.isc.iscx.platform.core.res.meta.build.bean.query.XScriptRead;
import kd.isc.iscx.platform.core.res.meta.build.util.ModelUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResNumberUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;

/**
 * Single-use builder: one instance is built for one plan, and its fields hold both the parsed plan
 * settings and the resources created from them.
 */
public class XDataCopyBuild {
    //前缀号
    private String pre_number;
    //启动方案对象
    private DynamicObject dataCopy;
    //源模块目录
    private DynamicObject srcModule;
    //目标模块目录
    private DynamicObject tarModule;
    //解决方案目录
    private DynamicObject solutionCatalog;
    //源对象
    private DynamicObject source_schema;
    //目标对象
    private DynamicObject target_schema;
    //读取脚本
    private String reader_script;
    //转换脚本
    private String mapping_script;
    //加载脚本
    private String target_script;
    //加载处理类
    private String handler_class;
    //步骤代理用户
    private String proxy_user;
    //目标对象动作
    private List<XActionObj> targetAction = new ArrayList<>();
    //输入模型
    private DynamicObject input;
    //输入模型数据组合
    private DynamicObject inputDataComb;
    //输入模型数据组合初始化
    private DynamicObject inputDataCombInit;
    //输出模型
    private DynamicObject output;
    //输出模型数据组合
    private DynamicObject outputDataComb;
    //字段映射
    private DynamicObject iscxFieldMapping;
    //脚本映射
    private DynamicObject scriptMapping;
    //脚本读取
    private DynamicObject scriptRead;
    //脚本批量加载
    private Map<String, DynamicObject> scriptBatchLoad;
    //实体加载类动作
    private Map<String, List<DynamicObject>> entityActionMap;
    //表加载类动作
    private Map<String, List<DynamicObject>> tableActionMap;
    //数据组合表加载动作
    private Map<String, List<DynamicObject>> dataCombActionActionMap;
    //脚本加载类
    private DynamicObject scriptLoad_class;
    //脚本加载
    private DynamicObject scriptLoad;
    //接口响应配置
    private DynamicObject RESPONSE_OF_DATA_LOAD;
    //建设资源列表
    private List<DynamicObject> buildResList;
    //批处理size列表
    private Set<Integer> batchSizeList;
    //构建结果字段列表
    private List<Map<String, Object>> result_fields;

    //源主模型下的引用关系
    private List<Map<String, Object>> srcRefTableList;
    //源主模型下的关系分录
    private List<Map<String, Object>> srcEntryTableList;
    //目标主模型下的关系分录
    private List<Map<String, Object>> tarEntryTableList;

    /**
     * Relation lists and the result list are created before initParams runs, because
     * initRelationsTableList and build append to them.
     */
    public XDataCopyBuild(DynamicObject dataCopy, DynamicObject srcModule, DynamicObject tarModule, DynamicObject solutionCatalog, Set<Integer> batchSizeList) {
        this.buildResList = new ArrayList<>(8);
        this.srcRefTableList = new ArrayList<>();
        this.srcEntryTableList = new ArrayList<>();
        this.tarEntryTableList = new ArrayList<>();

        this.dataCopy = dataCopy;
        this.srcModule = srcModule;
        this.tarModule = tarModule;
        this.solutionCatalog = solutionCatalog;
        this.batchSizeList = batchSizeList;
        // initParams must run before build: build needs the schemas, pre_number, script tags,
        // target actions and relation lists that it fills in.
        initParams();
        build();
    }

    /**
     * Creates resources in dependency order. It builds models first, then result fields, relation
     * models, data combinations and readers, then script rules, the field mapping and finally one
     * kind of load resource. Each step reads fields that earlier steps set.
     */
    private void build() {

        /****************************************模型构建**************************************/

        // 输入模型
        this.input = ModelUtil.createModel(D.l(source_schema.getPkValue()), D.l(srcModule.getPkValue()));
        // Input and output models are created first, because setResultFields reads the output
        // model's id and most later resources take one of these models as input or output.
        buildResList.add(this.input);
        // 输出模型
        this.output = ModelUtil.createModel(D.l(target_schema.getPkValue()), D.l(tarModule.getPkValue()));
        buildResList.add(this.output);

        //计算构建结果字段
        setResultFields();

        //导入引用模型和关联模型
        importRelationModel(srcRefTableList, D.l(srcModule.getPkValue()));
        importRelationModel(srcEntryTableList, D.l(srcModule.getPkValue()));
        importRelationModel(tarEntryTableList, D.l(tarModule.getPkValue()));

        // The input data combination is built only when the source has reference or entry
        // relations; otherwise inputDataComb and inputDataCombInit stay null.
        if (!srcRefTableList.isEmpty() || !srcEntryTableList.isEmpty()) {
            //合并了引用表和关联表，目的是组合输入模型数据组合, 核心在于：通过input的id以及relation_alias以及relation_type 标识唯一
            List<Map<String, Object>> temp = new ArrayList<>();
            temp.addAll(srcRefTableList);
            temp.addAll(srcEntryTableList);
            // The number seed is the input model key followed by each relation's model key, alias
            // and type. For example, input key 10 with one entry model 20 aliased "item_table" of
            // type "entry_table" gives "1020item_tableentry_table", and ResNumberUtil then
            // combines that with pre_number.
            StringBuilder str = new StringBuilder(D.s(this.input.getPkValue()));
            for (Map<String, Object> map : temp) {
                DynamicObject iscx_model = (DynamicObject) map.get("iscx_model");
                str.append(iscx_model.getPkValue()).append(map.get("relation_alias")).append(map.get("relation_type"));
            }
            String number = ResNumberUtil.buildNumber(pre_number, str.toString());
            String name = String.format(ResManager.loadKDString("%1$s数据组合", "XDataCopyBuild_9", "isc-iscx-platform-core", new Object[0]), this.input.getString("number"));
            this.inputDataComb = new XDataComb(number, name, this.input, temp, this.srcModule).build();

            // 输入模型数据组合 获取规则
            String initNumber = ResNumberUtil.buildNumber(pre_number, D.s(this.inputDataComb.getPkValue()));
            String initName = String.format(ResManager.loadKDString("%1$s_数据组合初始化", "XDataCopyBuild_10", "isc-iscx-platform-core", new Object[0]), this.inputDataComb.getString("number"));
            this.inputDataCombInit = new XDataCombInit(initNumber, initName, this.inputDataComb, this.srcModule).build();
        }

        // An output data combination is built only for entry relations on the target. Its number
        // seed starts from the input model's key, as in the input case. Its presence later
        // switches TABLE targets to data-combination load actions.
        if (!tarEntryTableList.isEmpty()) {
            //组合输出模型数据组合, 通过input的id以及relation_alias以及relation_type 标识唯一
            StringBuilder str = new StringBuilder(D.s(this.input.getPkValue()));
            for (Map<String, Object> map : tarEntryTableList) {
                DynamicObject iscx_model = (DynamicObject) map.get("iscx_model");
                str.append(iscx_model.getPkValue()).append(map.get("relation_alias")).append(map.get("relation_type"));
            }
            String number = ResNumberUtil.buildNumber(pre_number, str.toString());
            String name = String.format(ResManager.loadKDString("%1$s数据组合", "XDataCopyBuild_9", "isc-iscx-platform-core", new Object[0]), this.output.getString("number"));
            this.outputDataComb = new XDataComb(number, name, this.output, tarEntryTableList, this.tarModule).build();
        }

        //生成引用读取
        if (!srcRefTableList.isEmpty()) {
            // Each reference relation gets a reader resource, stored back into its relation map
            // under "referRead". inputDataComb is non-null here because a non-empty
            // srcRefTableList also made build create it above.
            for (Map<String, Object> map : srcRefTableList) {
                DynamicObject iscx_model = (DynamicObject) map.get("iscx_model");
                String number = ResNumberUtil.buildNumber(pre_number, D.s(iscx_model.getPkValue()) + "DataExtract.ReferRead");
                String name = String.format(ResManager.loadKDString("%1$s_引用数据读取%2$s", "XDataCopyBuild_11", "isc-iscx-platform-core", new Object[0]), this.inputDataComb.getString("number"), map.get("relation_alias"));
                DynamicObject obj = new XReferRead(number, name, this.srcModule, this.inputDataComb, map).build();
                map.put("referRead", obj);
            }
        }
        //生成分录读取
        if (!srcEntryTableList.isEmpty()) {
            // Each entry relation gets a reader, stored under "entriesRead" in its map. Like
            // referRead, it is kept in the relation list and not appended to buildResList.
            for (Map<String, Object> map : srcEntryTableList) {
                DynamicObject iscx_model = (DynamicObject) map.get("iscx_model");
                String number = ResNumberUtil.buildNumber(pre_number, D.s(iscx_model.getPkValue()) + "DataExtract.EntriesRead");
                String name = String.format(ResManager.loadKDString("%1$s_分录数据读取%2$s", "XDataCopyBuild_12", "isc-iscx-platform-core", new Object[0]), this.inputDataComb.getString("number"), map.get("relation_alias"));
                DynamicObject obj = new XEntriesRead(number, name, this.srcModule, this.inputDataComb, map).build();
                map.put("entriesRead", obj);
            }
        }

        /****************************************脚本规则**************************************/
        // 读取脚本
        if (this.reader_script != null) {
            // A script read resource is created only when the plan has a reader script tag. It
            // then becomes the resource that produces input-model data.
            this.scriptRead = createScriptRead();
            buildResList.add(this.scriptRead);
        }
        // 映射脚本
        if (this.mapping_script != null) {
            // A script mapping resource is created only when the plan has a mapping script tag. It
            // maps input-model data to output-model data.
            this.scriptMapping = createScriptMapping();
            buildResList.add(this.scriptMapping);
        }

        /****************************************映射规则**************************************/
        createFieldMapping();

        /****************************************后置动作**************************************/
        if (handler_class != null) {
            //需调用类处理
            this.scriptLoad_class = createScriptLoadClass();
            // A handler class takes precedence: when target_handler is set, the target script and
            // target type are ignored, and this single load resource is registered.
            buildResList.add(this.scriptLoad_class);
        } else if (target_script != null) {
            //需各种传参处理
            if (target_script.contains("_tars")) {
                // A target script that mentions "_tars" gets one batch-load resource per batch
                // size. Any other target script gets a single script load.
                createScriptBatchLoad();
            } else {
                this.scriptLoad = createScriptLoad();
                buildResList.add(this.scriptLoad);
            }
        } else {
            //单表、单实体
            String type = D.s(target_schema.get("type"));
            // Without a handler or script, the load is chosen by target type. ENTITY and TABLE get
            // per-action, per-batch-size resources. A VIEW target gets no load resource.
            if ("ENTITY".equals(type)) {
                createEntityAction();
            } else if ("TABLE".equals(type)) {
                // TABLE targets with target entry relations load through the output data
                // combination, so entries are written together with the main row.
                if (outputDataComb == null) {
                    createTableAction();
                } else {
                    createDataCombAction();
                }
            }
        }

    }

    /**
     * Builds, for every batch size, one data-combination load action per target action. The action
     * reads the output data combination and answers with the shared data-load response resource.
     */
    private void createDataCombAction() {
        Map<String, Object> input = ResEditorUtil.toMap(this.outputDataComb);
        Map<String, Object> output = ResEditorUtil.toMap(this.RESPONSE_OF_DATA_LOAD);
        this.dataCombActionActionMap = new HashMap<>(batchSizeList.size());
        for (Integer integer : batchSizeList) {
            List<DynamicObject> list = new ArrayList<>(targetAction.size());
            for (XActionObj obj : this.targetAction) {
                //数据组合动作编号：XTableAction是兼容分录情况
                StringBuilder str = new StringBuilder("DataLoad.XTableAction");
                StringBuilder name_str = new StringBuilder(D.s(this.output.get("name")));
                // Null entries in targetAction are skipped, so a batch size's list can be shorter
                // than targetAction.
                if (obj != null) {
                    str.append(obj.toString());
                    str.append(integer);
                    // Number seed example: "DataLoad.XTableAction" + the action's toString + batch
                    // size 500, then combined with pre_number. This keeps numbers distinct per
                    // action and per batch size.
                    str = new StringBuilder(ResNumberUtil.buildNumber(pre_number, str.toString()));
                    list.add(new XDataCombAction(str.toString(), name_str.append('_').append(obj.getAction()).toString(), input, output, integer, obj, tarEntryTableList, result_fields, this.tarModule).build());
                }
            }
            // Keyed by the batch size as a string, for example "500". getDataCombActionActionMap
            // looks up the same form.
            dataCombActionActionMap.put(integer.toString(), list);
            buildResList.addAll(list);
        }

    }

    /**
     * 引用模型、分录模型导入
     *
     * @param src_ref_table_list
     * @param srcModuleId
     */
    private void importRelationModel(List<Map<String, Object>> src_ref_table_list, long srcModuleId) {
        // Mutates each relation map in place, adding its created model under "iscx_model". Later
        // steps in build and the Xxx builders read that key from these same maps.
        for (Map<String, Object> map : src_ref_table_list) {
            DynamicObject obj = ModelUtil.createModel(D.l(map.get("data_table")), srcModuleId);
            map.put("iscx_model", obj);
        }
    }

    /**
     * 返回分录字段
     *
     * @param objects        字段映射
     * @param column         字段名：mapping_tar_column/mapping_src_column
     * @param relation_alias 分录别名 各种例子 eg: eg:item_table ($.)mobilephaseplan_item.material..material_name
     * @return
     */
    private List<String> getRequestField(DynamicObjectCollection objects, String column, String relation_alias) {
        // Keeps values of the given column that start with the alias, with the alias and one
        // separator character removed. For example, alias "item_table" and column value
        // "item_table.material" yield "material". Rows with a null column value are ignored.
        List<String> fields = new ArrayList<>();
        for (DynamicObject object : objects) {
            String field = D.s(object.getString(column));
            if (field != null && field.startsWith(relation_alias)) {
                fields.add(field.substring(relation_alias.length() + 1));
            }
        }
        return fields;
    }

    /**
     * 创建table写入 【单表写入】
     */
    private void createTableAction() {
        // Single-table load: for each batch size, one XTableAction per target action, using the
        // output model as input and the data-load response as output. The results are stored in
        // tableActionMap under the batch size string.
        Map<String, Object> input = ResEditorUtil.toMap(this.output);
        Map<String, Object> output = ResEditorUtil.toMap(this.RESPONSE_OF_DATA_LOAD);

        this.tableActionMap = new HashMap<>(batchSizeList.size());
        for (Integer integer : batchSizeList) {
            List<DynamicObject> list = new ArrayList<>(targetAction.size());
            for (XActionObj obj : this.targetAction) {
                Map<String, Object> map = new HashMap<>();
                // Number seed is the action's toString followed by the batch size, so "save" with
                // 100 becomes "save100" before pre_number is applied.
                map.put("number", ResNumberUtil.buildNumber(pre_number, obj.toString() + integer));
                map.put("proxy_user", proxy_user);
                map.put("batch_size", integer);
                map.put("name", String.format(ResManager.loadKDString("%1$s_%2$s", "XDataCopyBuild_0", "isc-iscx-platform-core", new Object[0]), this.output.getString("name"), obj.getAction()));
                list.add(new XTableAction(input, output, map, obj, this.result_fields, this.tarModule).build());
            }
            tableActionMap.put(integer.toString(), list);
            buildResList.addAll(list);
        }

    }

    /**
     * 创建EntityAction实体写入【实体写入】
     */
    private void createEntityAction() {
        // Entity load: for each batch size, one XEntityAction per target action, stored in
        // entityActionMap under the batch size string and appended to buildResList.
        Map<String, Object> input = ResEditorUtil.toMap(this.output);
        Map<String, Object> output = ResEditorUtil.toMap(this.RESPONSE_OF_DATA_LOAD);

        this.entityActionMap = new HashMap<>(batchSizeList.size());
        for (Integer integer : batchSizeList) {
            List<DynamicObject> list = new ArrayList<>(targetAction.size());
            for (XActionObj obj : this.targetAction) {
                Map<String, Object> map = new HashMap<>();
                map.put("number", ResNumberUtil.buildNumber(pre_number, obj.toString() + integer));
                map.put("proxy_user", proxy_user);
                map.put("batch_size", integer);
                // Unlike the table case, the display name uses the action's name rather than its
                // action value.
                map.put("name", String.format(ResManager.loadKDString("%1$s_%2$s", "XDataCopyBuild_0", "isc-iscx-platform-core", new Object[0]), this.output.getString("name"), obj.getName()));
                list.add(new XEntityAction(map, input, output, obj, this.tarModule, this.result_fields).build());
            }
            entityActionMap.put(integer.toString(), list);
            buildResList.addAll(list);
        }
    }

    /**
     * 创建datacopy的字段映射
     */
    private void createFieldMapping() {
        // Builds the single field mapping between input and output, carrying over every
        // mapping_entries row together with the module and solution catalogs. The data combination
        // maps are passed as well, even when no combination was built.
        String number = ResNumberUtil.buildNumber(pre_number, dataCopy.getLong("id"), "DataMapping.FieldMapping");
        Map<String, Object> input = ResEditorUtil.toMap(this.input);
        Map<String, Object> inputDataComb = ResEditorUtil.toMap(this.inputDataComb);
        Map<String, Object> output = ResEditorUtil.toMap(this.output);
        Map<String, Object> outputDataComb = ResEditorUtil.toMap(this.outputDataComb);

        // XFieldMapping#FieldMappingEntries
        List<Map<String, Object>> mapping_entries = new ArrayList<>();
        for (DynamicObject mappingEntry : dataCopy.getDynamicObjectCollection("mapping_entries")) {
            Map<String, Object> map = new HashMap<>();
            // Each mapping row gets a freshly generated id, so rebuilding the same plan gives new
            // entry ids.
            map.put("id", IDService.get().genLongId());
            map.put("tar_column", mappingEntry.get("mapping_tar_column"));
            map.put("tar_desc", mappingEntry.get("tar_desc"));
            map.put("fixed_value", mappingEntry.get("fixed_value"));
            map.put("src_column", mappingEntry.get("mapping_src_column"));
            map.put("src_desc", mappingEntry.get("src_desc"));
            map.put("aggr_fn", mappingEntry.get("aggr_fn")); //根据datamapping结构获取aggr_fn字段
            // A value-conversion rule is kept only when a row maps source to target, or sets a
            // fixed value for a target. A rule on a row with no target column is dropped.
            if (mappingEntry.get("value_conver_rule") != null) {
                //src_column 和tar_column 都有值 或 tar_column有值且fixed_value也有值
                String src_column = D.s(mappingEntry.get("mapping_src_column"));
                String tar_column = D.s(mappingEntry.get("mapping_tar_column"));
                if (src_column != null && tar_column != null) {
                    map.put("vc_rule", D.l(mappingEntry.getDynamicObject("value_conver_rule").getPkValue()));
                } else if (tar_column != null && D.s(mappingEntry.get("fixed_value")) != null) {
                    map.put("vc_rule", D.l(mappingEntry.getDynamicObject("value_conver_rule").getPkValue()));
                }
            }
            mapping_entries.add(map);
        }

        // Holds the source, target and solution catalogs that XFieldMapping receives.
        Map<String, Object> catalog = new HashMap<>(3);
        catalog.put("srcCatalog", this.srcModule);
        catalog.put("tarCatalog", this.tarModule);
        catalog.put("solutionCatalog", this.solutionCatalog);
        this.iscxFieldMapping = new XFieldMapping(number, dataCopy.getString("name"), catalog, mapping_entries, input, output, inputDataComb, outputDataComb).build();
        buildResList.add(this.iscxFieldMapping);
    }

    /**
     * 创建datacopy的脚本加载
     */
    public DynamicObject createScriptLoad() {
        // Single script load: the target script tag becomes the script body, the output model is
        // its input, and the data-load response is its output.
        Map<String, Object> map = new HashMap<>(4);
        map.put("number", ResNumberUtil.buildNumber(pre_number, dataCopy.getLong("id"), "DataExtract.ScriptRead"));
        map.put("name", String.format(ResManager.loadKDString("%1$s_脚本加载", "XDataCopyBuild_1", "isc-iscx-platform-core", new Object[0]), D.s(dataCopy.get("name"))));
        map.put("scriptTitle", D.s(dataCopy.get("target_script")));
        // The prefix line exposes the stream parameters to the user script as the variable params.
        map.put("script", "var params = $stream.params;\n" + D.s(dataCopy.get("target_script_tag")));

        Map<String, Object> input = ResEditorUtil.toMap(this.output);
        Map<String, Object> output = ResEditorUtil.toMap(this.RESPONSE_OF_DATA_LOAD);

        return new XScriptLoad(map, this.tarModule, input, output).build();
    }

    /**
     * 脚本批量加载
     */
    private void createScriptBatchLoad() {
        // Creates one script batch-load resource per batch size. Each is stored in scriptBatchLoad
        // under the batch size string, and all are then added to buildResList.
        Map<String, Object> input = ResEditorUtil.toMap(this.output);
        Map<String, Object> output = ResEditorUtil.toMap(this.RESPONSE_OF_DATA_LOAD);

        String target_script = D.s(dataCopy.get("target_script"));
        String target_script_tag = D.s(dataCopy.get("target_script_tag"));

        this.scriptBatchLoad = new HashMap<>(batchSizeList.size());
        for (Integer integer : batchSizeList) {
            // Number seed is the script tag followed by the batch size, which keeps each batch
            // size's resource number distinct.
            String number = ResNumberUtil.buildNumber(pre_number, target_script_tag + integer);
            String name = String.format(ResManager.loadKDString("%1$s_脚本批量加载", "XDataCopyBuild_2", "isc-iscx-platform-core", new Object[0]), D.s(dataCopy.get("name")));

            Map<String, Object> map = new HashMap<>();
            map.put("number", number);
            map.put("name", name);
            map.put("scriptTitle", target_script);
            map.put("script", "var params = $stream.params;\n" + target_script_tag);
            map.put("batch_size", integer);

            this.scriptBatchLoad.put(integer.toString(), new XScriptBatchLoad(map, this.tarModule, input, output).build());
        }

        // Appended after the loop, so these resources follow map iteration order rather than
        // batchSizeList order.
        this.buildResList.addAll(this.scriptBatchLoad.values());
    }

    /**
     * 创建datacopy的脚本加载类
     */
    public DynamicObject createScriptLoadClass() {
        // Generates a script that declares judgeFields as pretty-printed JSON and then calls
        // InvokeHandlerClass with the configured class name. judgeFields comes from the
        // candidate-key target columns.
        Map<String, Object> map = new HashMap<>(4);
        map.put("number", ResNumberUtil.buildNumber(pre_number, dataCopy.getLong("id"), "DataLoad.ScriptLoadClass"));
        map.put("name", String.format(ResManager.loadKDString("%s_调用目标处理类", "XDataCopyBuild_3", "isc-iscx-platform-core", new Object[0]), D.s(dataCopy.get("name"))));
        map.put("scriptTitle", ResManager.loadKDString("调用目标处理类", "XDataCopyBuild_4", "isc-iscx-platform-core", new Object[0]));

        //handler_class text方式的脚本调用类
        //eg:var judgeFields={"$":["number"],"i2ItemApplys.item" :["mobilephase","suggestionpxq"],"xx":["yy"]}; InvokeHandlerClass($tar,"kd.bos.service.botp.servicepush.DataCopyLoadDemo",tar,judgeFields,null)
        Map<String, List<String>> jugdeFields = getJudgeFields(this.dataCopy);

        //为了方便检查judgeFields是否正确
        map.put("script", "var judgeFields = " + Json.toString(jugdeFields, true) + ";\nInvokeHandlerClass($tar, \"" + this.handler_class + "\", tar, judgeFields, null);");

        Map<String, Object> input = ResEditorUtil.toMap(this.output);
        Map<String, Object> output = ResEditorUtil.toMap(this.RESPONSE_OF_DATA_LOAD);

        return new XScriptLoad(map, this.tarModule, input, output).build();
    }

    /**
     * 判断是新创还是更新
     *
     * @param dataCopy 启动方案
     * @return
     */
    private Map<String, List<String>> getJudgeFields(DynamicObject dataCopy) {
        // Groups candidate-key target columns by entry path. Columns without a dot go under "$"
        // for the main table. For example, "number" and "i2ItemApplys.item.mobilephase" give
        // {"$":["number"],"i2ItemApplys.item":["mobilephase"]}.
        DynamicObjectCollection collection = dataCopy.getDynamicObjectCollection("mapping_entries");
        //主表字段以"$"为键
        List<String> mainjudgeFields = new ArrayList<>();
        Map<String, List<String>> entryJudgeFields = new HashMap<>();
        for (DynamicObject object : collection) {
            String field_name = D.s(object.get("mapping_tar_column"));
            // Rows without a target column, or not flagged as candidate key, do not take part in
            // the new-or-update decision.
            if (field_name == null || !D.x(object.get("candidate_key"))) continue;
            // The split is at the last dot, so a nested path keeps everything before it as the
            // entry key. A column whose only dot is at position 0 is treated as a main-table
            // field.
            int i = field_name.lastIndexOf('.');
            if (i > 0) {
                String entry = field_name.substring(0, i);
                String field = field_name.substring(i + 1);
                List<String> fields = entryJudgeFields.get(entry);
                if (fields == null) {
                    fields = new ArrayList<>(2);
                    entryJudgeFields.put(entry, fields);
                }
                if (!fields.contains(field)) {
                    fields.add(field);
                }
            } else {
                if (!mainjudgeFields.contains(field_name)) {
                    mainjudgeFields.add(field_name);
                }
            }
        }
        // "$" is always present, as an empty list when no main-table field is a candidate key.
        entryJudgeFields.put("$", mainjudgeFields);
        return entryJudgeFields;
    }


    /**
     * 创建datacopy的脚本映射
     */
    public DynamicObject createScriptMapping() {
        // Script mapping from input model to output model, stored under the solution catalog
        // rather than a module catalog. Its script gets the same params prefix as the load
        // scripts.
        Map<String, Object> map = new HashMap<>(4);
        map.put("number", ResNumberUtil.buildNumber(pre_number, dataCopy.getLong("id"), "DataMapping.ScriptMapping"));
        map.put("name", String.format(ResManager.loadKDString("%1$s_转换脚本", "XDataCopyBuild_5", "isc-iscx-platform-core", new Object[0]), D.s(dataCopy.get("name"))));
        map.put("scriptTitle", D.s(dataCopy.get("mapping_script")));
        map.put("script", "var params = $stream.params;\n" + D.s(dataCopy.get("mapping_script_tag")));

        Map<String, Object> input = ResEditorUtil.toMap(this.input);
        Map<String, Object> output = ResEditorUtil.toMap(this.output);

        return new XScriptMapping(map, this.solutionCatalog, input, output).build();
    }

    /**
     * 创建datacopy的脚本读取
     */
    public DynamicObject createScriptRead() {
        // Script read that produces input-model data under the source module. It has no input
        // model.
        Map<String, Object> map = new HashMap<>(4);
        map.put("number", ResNumberUtil.buildNumber(pre_number, dataCopy.getLong("id"), "DataExtract.ScriptRead"));
        map.put("name", String.format(ResManager.loadKDString("%1$s_脚本读取", "XDataCopyBuild_6", "isc-iscx-platform-core", new Object[0]), dataCopy.getString("name")));
        map.put("scriptTitle", D.s(dataCopy.get("reader_script")));
        // Unlike the mapping and load scripts, the reader script is used as-is, without the params
        // prefix.
        map.put("script", D.s(dataCopy.get("reader_script_tag")));

        Map<String, Object> output = ResEditorUtil.toMap(this.input);

        return new XScriptRead(output, map, this.srcModule).build();
    }

    /**
     * 初始化参数
     */
    private void initParams() {
        // Loads the shared data-load response resource by its fixed number. Every load resource
        // uses it as its output.
        RESPONSE_OF_DATA_LOAD = BusinessDataServiceHelper.loadSingle("iscx_resource", new QFilter[]{new QFilter("number", "=", "RESPONSE_OF_DATA_LOAD")});
        source_schema = MetaDataSchema.get(D.l(dataCopy.getDynamicObject("source_schema").getPkValue()));
        target_schema = MetaDataSchema.get(D.l(dataCopy.getDynamicObject("target_schema").getPkValue()));
        //源和目标表类型只支持实体、表、视图三种类型
        checkMetaType(source_schema);
        checkMetaType(target_schema);

        // pre_number is derived only from the plan id. Every resource number built later is
        // combined with it, so numbers are stable for a given plan.
        pre_number = ResNumberUtil.generateNumber(dataCopy.getLong("id"));
        reader_script = D.s(dataCopy.get("reader_script_tag"));
        mapping_script = D.s(dataCopy.get("mapping_script_tag"));
        handler_class = D.s(dataCopy.get("target_handler"));
        target_script = D.s(dataCopy.get("target_script_tag"));
        proxy_user = D.s(dataCopy.get("proxy_user"));

        // Each configured target action row becomes one XActionObj, and every load builder loops
        // over these.
        DynamicObjectCollection collection = dataCopy.getDynamicObjectCollection("target_actions");
        String schemaType = D.s(target_schema.get("type"));
        //默认生成保存按钮
        if (collection.isEmpty()) {
            // With no configured actions, TABLE targets get "_SAVE" and ENTITY targets get "save".
            // A VIEW target gets none, so no action resources would be produced for it.
            if ("TABLE".equals(schemaType)) {
                XActionObj obj = new XActionObj("_SAVE", "", "save");
                targetAction.add(obj);
            }
            if ("ENTITY".equals(schemaType)) {
                XActionObj obj = new XActionObj("save", "", "save");
                targetAction.add(obj);
            }
        } else {
            for (DynamicObject object : collection) {
                XActionObj obj = new XActionObj(object.getString("tar_action_number"), object.getString("tar_action_params"), object.getString("tar_action_label"));
                targetAction.add(obj);
            }
        }

        //初始化关系表数据
        initRelationsTableList();
    }


    /**
     * 计算构建结果字段
     */
    private void setResultFields() {
        // Builds the field list that load actions report as their result, from the mapping rows
        // that actually supply a target value.
        this.result_fields = new ArrayList<>();
        DynamicObjectCollection collection = dataCopy.getDynamicObjectCollection("mapping_entries");
        int i = 1;
        Resource resource = ResourceUtil.getResource(D.l(this.output.get("id")));
        for (DynamicObject object : collection) {
            String field_name = D.s(object.get("mapping_tar_column"));
            String fixed_value = D.s(object.get("fixed_value"));
            String mapping_src_column = D.s(object.get("mapping_src_column"));
            // A row is kept only if it names a target column and has either a fixed value or a
            // source column.
            if (field_name == null || (fixed_value == null && mapping_src_column == null))
                continue;
            Map<String, Object> map = new HashMap<>();
            // seq counts kept rows only. If the first of three rows is skipped, the remaining two
            // get 1 and 2.
            map.put("seq", i++);
            map.put("field_name", field_name);
            map.put("field_label", D.s(object.get("tar_desc")));
            //data_type 通过模型获取
            Field field = ((AbstractDataModel) resource).getDataType().findField(field_name);
            // The type is looked up in the output resource's data model. The resource is cast to
            // AbstractDataModel, and a column that model does not define is typed "unknown".
            if (field == null) {
                map.put("data_type", "unknown");
            } else {
                map.put("data_type", D.s(field.getType()));
            }

            map.put("id", D.s(IDService.get().genLongId()));
            map.put("is_candidate_key", D.x(object.get("candidate_key")));
            this.result_fields.add(map);
        }
    }

    /**
     * 源和目标表类型只支持实体、表、视图三种类型
     *
     * @param metadataSchema
     */
    private void checkMetaType(DynamicObject metadataSchema) {
        // Accepts only ENTITY, TABLE and VIEW. Any other type, including null, raises a
        // KDBizException that names the type, and so stops the whole build from the constructor.
        String schemaType = D.s(metadataSchema.get("type"));
        if ("ENTITY".equals(schemaType) || "TABLE".equals(schemaType) || "VIEW".equals(schemaType)) {
            return;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("目前仅支持源/目标对象为【实体、数据表、视图】的启动方案快速转换，不支持：%s", "XDataCopyBuild_8", "isc-iscx-platform-core", new Object[0]), schemaType));
    }

    public String getPre_number() {
        return pre_number;
    }

    public DynamicObject getInput() {
        return input;
    }

    public DynamicObject getOutput() {
        return output;
    }

    public DynamicObject getIscxFieldMapping() {
        return iscxFieldMapping;
    }

    public DynamicObject getScriptMapping() {
        return scriptMapping;
    }

    public DynamicObject getScriptRead() {
        return scriptRead;
    }

    public DynamicObject getDataCopy() {
        return dataCopy;
    }

    public DynamicObject getSrcModule() {
        return srcModule;
    }

    public DynamicObject getTarModule() {
        return tarModule;
    }

    public DynamicObject getSolutionCatalog() {
        return solutionCatalog;
    }

    public DynamicObject getTarget_schema() {
        return target_schema;
    }

    public String getMapping_script() {
        return mapping_script;
    }

    public DynamicObject getRESPONSE_OF_DATA_LOAD() {
        return RESPONSE_OF_DATA_LOAD;
    }

    public DynamicObject getScriptLoad_class() {
        return scriptLoad_class;
    }

    public DynamicObject getScriptLoad() {
        return scriptLoad;
    }

    /**
     * Key is the batch size as a string, which matches the keys written in createScriptBatchLoad.
     * The map exists only when build chose the "_tars" script path.
     */
    public DynamicObject getScriptBatchLoad(int batch_size) {
        return this.scriptBatchLoad.get(D.s(batch_size));
    }

    /**
     * The map is created only when build chose the ENTITY path; for other targets
     * scriptBatchLoad-style maps stay null.
     */
    public List<DynamicObject> getEntityActionMap(int batch_size) {
        return this.entityActionMap.get(D.s(batch_size));
    }

    /**
     * The map is created only for TABLE targets without an output data combination.
     */
    public List<DynamicObject> getTableActionMap(int batch_size) {
        return this.tableActionMap.get(D.s(batch_size));
    }

    /**
     * Returns a copy, so callers can change the list without affecting this builder.
     */
    public List<DynamicObject> getBuildResList() {
        return new ArrayList<>(this.buildResList);
    }

    /**
     * 初始化引用表和关联表 到srcRefTableList、srcEntryTableList、tarEntryTableList
     */
    private void initRelationsTableList() {
        // Sorts relation_mapping rows into source reference, source entry and target entry lists
        // by comparing each row's master table with the source and target schemas. Rows for other
        // masters are dropped, and so are target rows whose type is not "entry_table".
        DynamicObjectCollection relation_mapping = this.dataCopy.getDynamicObjectCollection("relation_mapping");
        DynamicObjectCollection mapping_entries = this.dataCopy.getDynamicObjectCollection("mapping_entries");
        if (relation_mapping.isEmpty()) //为空直接返回了
            return;
        for (DynamicObject object : relation_mapping) {
            String relation_type = object.getString("relation_type");
            DynamicObject master_table = object.getDynamicObject("master_table");
            DynamicObject data_table = object.getDynamicObject("data_table");
            Map<String, Object> map = new HashMap<>();
            map.put("relation_type", relation_type);
            map.put("data_table", data_table.getPkValue());
            map.put("master_field", D.s(object.getString("master_field")));
            map.put("master_ref_field", D.s(object.getString("master_ref_field")));
            String relation_alias = D.s(object.getString("relation_alias"));
            map.put("relation_alias", relation_alias);
            map.put("entry_order_by", object.getString("entry_order_by"));
            // For relations under the source master, select_field lists the source columns under
            // the relation alias. These are the fields the relation reader must fetch.
            if (D.l(this.source_schema.getPkValue()) == D.l(master_table.getPkValue())) {//输入模型
                List<String> field = getRequestField(mapping_entries, "mapping_src_column", relation_alias);
                map.put("select_field", field);
                if ("entry_table".equals(relation_type)) {
                    this.srcEntryTableList.add(map);
                } else if ("ref_table".equals(relation_type)) {
                    this.srcRefTableList.add(map);
                }
            } else if (D.l(this.target_schema.getPkValue()) == D.l(master_table.getPkValue())) {//输出模型
                // For target entry relations, select_field comes from target columns instead,
                // because these describe what is written.
                List<String> field = getRequestField(mapping_entries, "mapping_tar_column", relation_alias);
                map.put("select_field", field);
                if ("entry_table".equals(relation_type)) {
                    this.tarEntryTableList.add(map);
                }
            }
        }
    }

    public DynamicObject getInputDataCombInit() {
        return inputDataCombInit;
    }

    /**
     * Returns the live list. After build its maps also hold "iscx_model" and "referRead".
     */
    public List<Map<String, Object>> getSrcRefTableList() {
        return srcRefTableList;
    }

    public List<Map<String, Object>> getSrcEntryTableList() {
        return srcEntryTableList;
    }

    /**
     * Unlike the other per-batch getters, this one returns null when no data-combination actions
     * were built.
     */
    public List<DynamicObject> getDataCombActionActionMap(int batch_size) {
        return this.dataCombActionActionMap == null ? null : this.dataCombActionActionMap.get(D.s(batch_size));
    }

}
