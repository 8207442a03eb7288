/*
 * Converts one start plan record and the shared build state of an XDataCopyBuild into data flow
 * resources: a query-parameter struct, a starter event model (timer, manual or business event),
 * handler nodes, an end node, source and target connectors, a data flow, and finally a saved data
 * flow trigger. The constructor reads the plan and fails fast on an existing data flow or an
 * unsupported trigger type. build() then runs the steps in a fixed order over the shared fields:
 * buildResList gathers every resource in flow order, nodeId and nodeIndex number the nodes, and
 * the connector maps feed both the data flow and the trigger. getRollBackRes exposes the resources
 * created here so the caller can undo them.
 */
package kd.isc.iscx.platform.core.res.meta.build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.build.bean.XAutoRes;
import kd.isc.iscx.platform.core.res.meta.build.bean.XEventRes;
import kd.isc.iscx.platform.core.res.meta.build.bean.XManualRes;
import kd.isc.iscx.platform.core.res.meta.build.bean.query.XDataFilter;
import kd.isc.iscx.platform.core.res.meta.build.bean.query.XDataQuery;
import kd.isc.iscx.platform.core.res.meta.build.bean.query.XFilterParams;
import kd.isc.iscx.platform.core.res.meta.build.util.CommonUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.DataFlowUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.DbLink2IscxConnectorUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;
import kd.isc.iscx.platform.core.res.meta.build.util.ResNumberUtil;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.meta.dw.ConnectorInfo;
import kd.isc.iscx.platform.core.res.meta.dw.DataFlow;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;

public class XDataTriggerBuild {
    private DynamicObject dataCopyTrigger;
    private DynamicObject dataCopy;
    private String trigger_type;
    private String events;
    private String schedule;
    private int batch_size;
    private String target_script;
    private String target_handler_class;
    private DynamicObject srcCnType;
    private DynamicObject tarCnType;
    private DynamicObject srcModule;
    private DynamicObject solutionCatalog;
    private DynamicObject input;
    private DynamicObject queryFilterParams;
    private DynamicObject eventModel;
    /**
     * Every resource collected for the flow, in the order they were added; flow nodes among them
     * are chained into edges in this same order.
     */
    private List<XFlowNodeParam> buildResList = new ArrayList<>(16);
    /**
     * Node ids 1 and 2 are taken by the starter and the end node, so handler ids count up from 3.
     */
    private int nodeId = 3;
    private DynamicObject dataFlow;
    /**
     * Keyed "src_<type number>" or "tar_<type number>"; buildTrigger finds each connector_ref by
     * these keys, which are also the connector numbers written into the data flow.
     */
    private Map<String, DynamicObject> connectorMap = new HashMap<>(2);
    private Map<String, DynamicObject> cnTypeMap = new HashMap<>(2);
    private String pre_number;
    private XDataCopyBuild xDataCopyBuild;

    private int nodeIndex = 1;
    /**
     * Resources created by this class that the caller may need to delete if the conversion fails;
     * handlers taken from xDataCopyBuild are not recorded here.
     */
    private List<DynamicObject> rollBackRes = new ArrayList<>(3);

    /**
     * initParams runs here, so building an instance can already throw if the data flow exists or
     * the trigger type is unsupported.
     */
    public XDataTriggerBuild(DynamicObject trigger, XDataCopyBuild xDataCopyBuild) {
        this.dataCopyTrigger = trigger;
        this.srcModule = xDataCopyBuild.getSrcModule();
        this.solutionCatalog = xDataCopyBuild.getSolutionCatalog();
        this.xDataCopyBuild = xDataCopyBuild;
        initParams();
    }

    /**
     * Records a flow node and gives it the next nodeIndex; a null object is skipped without using
     * an index.
     */
    private void addResList(DynamicObject object, String resType, String nodeType, int nodeID) {
        if (object == null) return;
        XFlowNodeParam param = new XFlowNodeParam(object, resType, nodeType, nodeID, nodeIndex++);
        buildResList.add(param);
    }

    /**
     * Records a resource that is not placed as a flow node, marking its node id and index as -1.
     */
    private void addResList(DynamicObject object, String resType) {
        if (object == null) return;
        XFlowNodeParam param = new XFlowNodeParam(object, resType, null, -1, -1);
        buildResList.add(param);
    }

    /**
     * The order matters: the handlers and the end node must be in buildResList before
     * buildDataFlow draws nodes and edges, buildConnector must set srcCnType, tarCnType and the
     * maps before the data flow uses them, and buildTrigger needs both dataFlow and eventModel.
     */
    public void build() {
        buildQueryRes();
        buildMappingRes();
        buildTargetRes();
        buildConnector();
        buildDataFlow();
        buildTrigger();
    }

    public DynamicObject getDataFlow() {
        return dataFlow;
    }

    /**
     * Returns a copy, so callers cannot change the list used for nodes and edges.
     */
    public List<XFlowNodeParam> getBuildResList() {
        return new ArrayList<>(buildResList);
    }

    /**
     * Resolves both ends through getRealDataSource, so a system set on the trigger overrides the
     * data copy's own source or target.
     */
    private void buildConnector() {
        DataSource tarDataSource = getRealDataSource(dataCopyTrigger, dataCopy, "new_target_system", "data_target");
        DataSource srcDataSource = getRealDataSource(dataCopyTrigger, dataCopy, "new_source_system", "data_source");
        DynamicObject tar = ConnectionConfig.getConfig(tarDataSource.getDbLink());
        DynamicObject src = ConnectionConfig.getConfig(srcDataSource.getDbLink());

        // The connection type comes from the dum_link reference in the link's config; it sets the
        // number used in the connector keys.
        srcCnType = BusinessDataServiceHelper.loadSingle("isc_connection_type", "number,name", new QFilter[]{new QFilter("id", "=", src.getDynamicObject("dum_link").getPkValue())});
        tarCnType = BusinessDataServiceHelper.loadSingle("isc_connection_type", "number,name", new QFilter[]{new QFilter("id", "=", tar.getDynamicObject("dum_link").getPkValue())});

        // The src_/tar_ prefixes keep the two keys apart even when source and target share a
        // connection type number.
        String srcKey = "src_" + srcCnType.getString("number");
        String tarKey = "tar_" + tarCnType.getString("number");
        this.cnTypeMap.put(srcKey, srcCnType);
        this.cnTypeMap.put(tarKey, tarCnType);

        DynamicObject srcConnector = DbLink2IscxConnectorUtil.getIscxConnector(srcDataSource);
        DynamicObject tarConnector = DbLink2IscxConnectorUtil.getIscxConnector(tarDataSource);


        this.connectorMap.put(srcKey, srcConnector);
        this.connectorMap.put(tarKey, tarConnector);

    }

    /**
     * One connector entry per cnTypeMap key, numbered by that key and named by the connection
     * type; each gets a fresh generated id, passed as a string.
     */
    private List<Map<String, Object>> buildConnectorTypeList() {
        List<Map<String, Object>> connectors = new ArrayList<>(cnTypeMap.size());
        for (Map.Entry<String, DynamicObject> entry : cnTypeMap.entrySet()) {
            DynamicObject cnType = entry.getValue();
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("connector_remark", "-");
            map.put("connector_number", entry.getKey());
            map.put("connector_type", cnType.getString("name"));
            map.put("connector_name", cnType.getString("name"));
            map.put("id", D.s(IDService.get().genLongId()));
            connectors.add(map);
        }
        return connectors;
    }

    /**
     * Builds a disabled trigger with fixed defaults, one parameter row per field of the starter's
     * parameter schema and one connector row per connector of the saved data flow, then saves it.
     */
    private void buildTrigger() {
        DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("iscx_data_flow_trigger");
        trigger.set("id", IDService.get().genLongId());
        trigger.set("data_flow", this.dataFlow);
        trigger.set("event_model", this.eventModel);
        trigger.set("event_type", getEventType());

        trigger.set("name", this.dataCopyTrigger.getString("name"));
        trigger.set("number", ResNumberUtil.buildNumber(pre_number));
        trigger.set("max_threads", 1);
        trigger.set("work_area_size", 300);
        trigger.set("log_level", "ERROR");
        trigger.set("checkpoint", 30);
        trigger.set("enable", "0");

        // Carries the plan's remark after a fixed prefix, trimmed to 250 characters for the remark
        // field.
        String remark = String.format(ResManager.loadKDString("由集成管理【启动方案】转换而来。%1$s", "XDataTriggerBuild_0", "isc-iscx-platform-core"), this.dataCopyTrigger.getString("remark"));
        trigger.set("remark", StringUtil.trim(remark, 250));
        trigger.set("creator", RequestContext.get().getCurrUserId());

        DynamicObjectCollection params = trigger.getDynamicObjectCollection("params");
        params.clear();
        DynamicObjectCollection params_entryentity = this.dataCopyTrigger.getDynamicObjectCollection("params_entryentity");

        // The parameter rows follow the schema of the event model resource created in
        // buildQueryRes, not the plan's own parameter list.
        AbstractEventModel meta = (AbstractEventModel) ResourceUtil.getResource(eventModel.getLong("id"));
        StructSchema schema = meta.getParams().getDataType();

        Map<String, Object> filterParamDesc = getFilterParamDesc();


        for (int i = 0; i < schema.fieldCount(); i++) {
            DynamicObject row = params.addNew();
            Field field = schema.getField(i);
            row.set("param_number", field.getName());
            row.set("param_name", field.getLabel() == null ? field.getName() : field.getLabel());
            row.set("param_type", field.getType().toString());
            // "***" stays as the value unless a plan parameter with the same name supplies one
            // below; the first match wins.
            row.set("param_value", "***");
            row.set("param_desc", filterParamDesc.get(field.getName()));
            for (DynamicObject object : params_entryentity) {
                if (field.getName().equals(object.getString("params_name"))) {
                    row.set("param_value", CommonUtil.setDateFormat(object.getString("params_value")));
                    break;
                }
            }
        }


        DynamicObjectCollection entries = trigger.getDynamicObjectCollection("connectors");
        entries.clear();
        DataFlow resource = (DataFlow) ResourceUtil.getResource(this.dataFlow.getLong("id"));
        List<ConnectorInfo> connectors = resource.getConnectors();
        for (ConnectorInfo item : connectors) {
            DynamicObject row = entries.addNew();
            row.set("connector_type", item.getType());
            row.set("connector_number", item.getNumber());
            row.set("connector_name", item.getName());
            // Data flow connector numbers are the src_/tar_ keys set by buildConnectorTypeList, so
            // this lookup finds the connector built in buildConnector.
            row.set("connector_ref", this.connectorMap.get(item.getNumber()));
        }

        SaveServiceHelper.save(new DynamicObject[]{trigger});
    }

    /**
     * Maps the plan's trigger type to the event model type; any other value, null included,
     * throws, which initParams relies on to reject a plan early.
     */
    private String getEventType() {
        if ("event".equals(trigger_type)) {
            return "EventModel.BizEvent";
        } else if ("auto".equals(trigger_type)) {
            return "EventModel.Timer";

        } else if ("manual".equals(trigger_type)) {
            return "EventModel.Manual";
        }
        throw new IscBizException(String.format(ResManager.loadKDString("不支持的启动方案类型%s", "XDataTriggerBuild_1", "isc-iscx-platform-core"), trigger_type));
    }

    /**
     * Assembles the data flow details (connectors, input, and a define of nodes and edges) and
     * creates the resource.
     */
    private void buildDataFlow() {

        Map<String, Object> details = new LinkedHashMap<>(3);
        details.put("connectors", buildConnectorTypeList());

        Object input = getDataFlowParamInput();
        details.put("input", input);


        Map<String, Object> define = new LinkedHashMap<>(3);

        List<Map<String, Object>> nodes = getNodes();
        define.put("nodes", nodes);

        List<Map<String, Object>> edges = getEdges();
        define.put("edges", edges);

        // Example: 4 nodes and 3 edges give a count of 17.
        define.put("count", nodes.size() + edges.size() + 10);
        details.put("define", define);
        String remark = String.format(ResManager.loadKDString("由数据集成方案转换生成。%1$s", "XDataTriggerBuild_2", "isc-iscx-platform-core"), this.dataCopy.getString("remark"));
        // Uses the same number as checkDataFlowIsExists, built from pre_number and the trigger id,
        // so that check covers this data flow.
        this.dataFlow = ResEditorUtil.createResourceDynamic("DataWeaver.DataFlow", ResNumberUtil.buildNumber(pre_number, this.dataCopyTrigger.getLong("id"), "DataWeaver.DataFlow"), this.dataCopyTrigger.getString("name"), StringUtil.trim(remark, 300), solutionCatalog, details);

    }

    /**
     * Keeps only entries that isDataFlowNode accepts, in buildResList order.
     */
    private List<Map<String, Object>> getNodes() {
        List<Map<String, Object>> nodes = new ArrayList<>(this.buildResList.size());

        for (XFlowNodeParam params : this.buildResList) {
            if (params.isDataFlowNode()) {
                nodes.add(buildNode(params));
            }
        }
        return nodes;
    }

    /**
     * Chains consecutive flow nodes in list order, so n nodes give n-1 edges. Example: starter,
     * field mapping, entity action, end give 3 edges with ids 5, 6 and 7, since ids start at the
     * node count plus one.
     */
    private List<Map<String, Object>> getEdges() {
        List<XFlowNodeParam> nodeList = new ArrayList<>(this.buildResList.size());

        for (XFlowNodeParam param : this.buildResList) {
            if (param.isDataFlowNode()) {
                nodeList.add(param);
            }
        }
        List<Map<String, Object>> edges = new ArrayList<>(nodeList.size() - 1);
        int edgeID = nodeList.size() + 1;
        for (int i = 0; i < nodeList.size() - 1; i++) {
            edges.add(getEdge(edgeID, nodeList.get(i), nodeList.get(i + 1)));
            edgeID++;
        }
        return edges;
    }


    private Map<String, Object> getEdge(int id, XFlowNodeParam srcNode, XFlowNodeParam dstNode) {
        Map<String, Object> edgesMap = new LinkedHashMap<>();
        edgesMap.put("type", "Normal");
        edgesMap.put("id", id);
        edgesMap.put("src_node_id", srcNode.getNodeId());
        edgesMap.put("dst_node_id", dstNode.getNodeId());
        edgesMap.put("from", srcNode.getForm());
        edgesMap.put("to", dstNode.getTo());
        return edgesMap;
    }

    /**
     * Only nodes with a resource type get a details block; the end node has none and so carries
     * just id, position, name and type.
     */
    private Map<String, Object> buildNode(XFlowNodeParam params) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", params.getNodeId());
        node.put("pos_x", params.getPos_X());
        node.put("pos_y", params.getPos_Y());
        node.put("name", params.getDataModel().get("name"));
        node.put("type", params.getNodeType());
        if (params.getResType() != null) {
            node.put("resourceType", params.getResType());
            Map<String, Object> details = new LinkedHashMap<>();
            details.put("resource", params.getDataModel());
            details.put("name", params.getDataModel().get("name"));
            details.put("remark", null);
            //修改资源系统连接器
            details.put("connctor_binding", getConnectorBinding(params));
            node.put("details", details);
        }
        return node;
    }

    /**
     * Binds the resource's $src system to the source connector key and $tar to the target key;
     * other systems keep their entries unchanged.
     */
    private List<Map<String, Object>> getConnectorBinding(XFlowNodeParam params) {
        List<Map<String, Object>> list = DataFlowUtil.getResourceSystems(D.l(params.getDataModel().get("id")));
        for (Map<String, Object> map : list) {
            if ("$src".equals(map.get("system_number"))) {
                map.put("system_connector", "src_" + srcCnType.getString("number"));
            } else if ("$tar".equals(map.get("system_number"))) {
                map.put("system_connector", "tar_" + tarCnType.getString("number"));
            }
        }
        return list;
    }

    /**
     * An event flow takes the input data model as its input; timer and manual flows take the
     * query-parameter struct that their data query reads.
     */
    private Object getDataFlowParamInput() {
        Map<String, Object> map;

        if ("event".equals(trigger_type)) {
            map = ResEditorUtil.toMap(this.input);
        } else {
            map = ResEditorUtil.toMap(this.queryFilterParams);
        }
        // 修改数据流的ID类型
        map.put("id", D.s(map.get("id")));
        return map;
    }


    /**
     * Creates the query-parameter struct, then the starter for the trigger type, then appends the
     * read handlers that xDataCopyBuild prepared, each getting the next node id.
     */
    private void buildQueryRes() {

        List<Map<String, Object>> filterParamList = getFilterParamList();
        this.queryFilterParams = new XFilterParams(ResNumberUtil.buildNumber(pre_number), String.format(ResManager.loadKDString("%s_查询条件参数", "XDataTriggerBuild_3", "isc-iscx-platform-core"), dataCopy.getString("name")), this.srcModule, filterParamList).build();
        addResList(queryFilterParams, "DataModel.Struct");
        // Only a struct whose number carries pre_number is recorded for rollback.
        if (queryFilterParams.getString("number").startsWith(pre_number)) {
            rollBackRes.add(queryFilterParams);
        }
        //定时触发执行的是数据查询
        if ("auto".equals(trigger_type)) {
            DynamicObject dataQuery = createDataQuery();
            addResList(dataQuery, "DataExtract.DataQuery");
            rollBackRes.add(dataQuery);
            DynamicObject autoRes = createAutoRes(dataQuery);
            addResList(autoRes, "EventModel.Timer", "Starter", 1);
            rollBackRes.add(autoRes);
            this.eventModel = autoRes;
        } else if ("manual".equals(trigger_type)) {
            DynamicObject dataQuery = createDataQuery();
            addResList(dataQuery, "DataExtract.DataQuery");
            rollBackRes.add(dataQuery);
            DynamicObject manualRes = createManualRes(dataQuery);
            addResList(manualRes, "EventModel.Manual", "Starter", 1);
            rollBackRes.add(manualRes);
            this.eventModel = manualRes;
        } else if ("event".equals(trigger_type)) {
            DynamicObject eventRes = createEventRes();
            addResList(eventRes, "EventModel.BizEvent", "Starter", 1);
            this.eventModel = eventRes;
            // A filter node is added when either the data copy or the trigger has filter entries.
            if (!this.dataCopy.getDynamicObjectCollection("filter_entries").isEmpty() || !this.dataCopyTrigger.getDynamicObjectCollection("filter_entries").isEmpty()) {
                DynamicObject filter = createDataFilter2();
                addResList(filter, "DataWeaver.DataFilter", "Handler", nodeId++);
                rollBackRes.add(filter);
            }

        }


        if (xDataCopyBuild.getInputDataCombInit() != null) {
            DynamicObject inputDataCombInit = xDataCopyBuild.getInputDataCombInit();
            addResList(inputDataCombInit, "DataWeaver.DataCombInit", "Handler", nodeId++);
        }

        if (!xDataCopyBuild.getSrcEntryTableList().isEmpty()) {
            for (Map<String, Object> map : xDataCopyBuild.getSrcEntryTableList()) {
                DynamicObject obj = (DynamicObject) map.get("entriesRead");
                addResList(obj, "DataExtract.EntriesRead", "Handler", nodeId++);
            }
        }
        if (!xDataCopyBuild.getSrcRefTableList().isEmpty()) {
            for (Map<String, Object> map : xDataCopyBuild.getSrcRefTableList()) {
                DynamicObject obj = (DynamicObject) map.get("referRead");
                addResList(obj, "DataExtract.ReferRead", "Handler", nodeId++);
            }
        }
        if (xDataCopyBuild.getScriptRead() != null) {
            DynamicObject scriptRead = xDataCopyBuild.getScriptRead();
            addResList(scriptRead, "DataExtract.ScriptRead", "Handler", nodeId++);
        }
    }

    /**
     * The filter script only throws a message telling the user to write the filter in script, so
     * the flow fails at this node until someone edits it.
     */
    private DynamicObject createDataFilter2() {
        Map<String, Object> inputMap = ResEditorUtil.toMap(this.input);
        Map<String, Object> map = new HashMap<>();
        map.put("number", ResNumberUtil.buildNumber(pre_number));
        map.put("name", String.format(ResManager.loadKDString("%1$s_脚本过滤", "XDataTriggerBuild_4", "isc-iscx-platform-core"), D.s(dataCopy.get("name"))));
        map.put("scriptTitle", "//");
        map.put("script", ResManager.loadKDString("throw \"该方案事件触发存在过滤条件，请在数据过滤节点写脚本实现过滤条件\";", "XDataTriggerBuild_5", "isc-iscx-platform-core"));

        return new XDataFilter(inputMap, map, this.srcModule).build();
    }


    /**
     * The number is built from pre_number and the events value, and the event resource gets the
     * input model as its data.
     */
    private DynamicObject createEventRes() {
        String number = ResNumberUtil.buildNumber(pre_number, this.events);
        Map<String, Object> inputMap = ResEditorUtil.toMap(this.input);
        return new XEventRes(number, this.events, this.srcModule, this.dataCopy, inputMap).build();
    }

    private DynamicObject createManualRes(DynamicObject dataQuery) {
        String number = ResNumberUtil.buildNumber(pre_number);
        String name = String.format(ResManager.loadKDString("%s_人工启动", "XDataTriggerBuild_6", "isc-iscx-platform-core"), this.dataCopy.get("name"));
        return new XManualRes(number, name, this.srcModule, dataQuery).build();
    }

    private DynamicObject createAutoRes(DynamicObject dataQuery) {
        String number = ResNumberUtil.buildNumber(pre_number);
        String name = String.format(ResManager.loadKDString("%s_定时启动", "XDataTriggerBuild_7", "isc-iscx-platform-core"), this.dataCopy.get("name"));
        // Without a schedule the timer falls back to the cron expression "0 30 2 * * ?", which
        // fires at 02:30 every day.
        return new XAutoRes(number, name, this.schedule == null ? "0 30 2 * * ?" : this.schedule, this.srcModule, dataQuery).build();
    }

    /**
     * Reads queryFilterParams, so buildQueryRes must have built it first; the query's output is
     * the input data model.
     */
    private DynamicObject createDataQuery() {

        Map<String, Object> inputMap = ResEditorUtil.toMap(this.queryFilterParams);
        Map<String, Object> outputMap = ResEditorUtil.toMap(this.input);
        String number = ResNumberUtil.buildNumber(pre_number);
        String name = String.format(ResManager.loadKDString("%s_数据查询", "XDataTriggerBuild_8", "isc-iscx-platform-core"), this.dataCopy.getString("name"));
        return new XDataQuery(inputMap, outputMap, number, name, this.srcModule, this.dataCopy, this.dataCopyTrigger).build();
    }

    /**
     * Merges the plan's and the data copy's parameter entries, keyed by parameter name, so a
     * duplicate name keeps the entry that comes last; each entry gets a fresh id and uses the name
     * as its label when none is set.
     */
    private List<Map<String, Object>> getFilterParamList() {
        // 查询参数取同步方案和同步启动方案
        DynamicObjectCollection param_entries = this.dataCopy.getDynamicObjectCollection("param_entries");
        DynamicObjectCollection params_entryentity = this.dataCopyTrigger.getDynamicObjectCollection("params_entryentity");
        param_entries.addAll(params_entryentity);
        if (param_entries.isEmpty()) {
            return new ArrayList<>();
        }

        Map<String, Map<String, Object>> map = new HashMap<>();

        for (DynamicObject s : param_entries) {
            Map<String, Object> temp = new HashMap<>();
            String field = D.s(s.get("params_name"));
            temp.put("field", field);
            temp.put("data_type", s.get("params_data_type"));
            temp.put("label", D.s(s.get("params_label")) == null ? field : s.get("params_label"));
            temp.put("id", IDService.get().genLongId());
            map.put(field, temp);
        }
        return new ArrayList<>(map.values());
    }

    /**
     * The field mapping node always comes first; a script mapping node follows it only when the
     * data copy has a mapping script.
     */
    private void buildMappingRes() {
        DynamicObject iscxFieldMapping = xDataCopyBuild.getIscxFieldMapping();
        addResList(iscxFieldMapping, "DataMapping.FieldMapping", "Handler", nodeId++);

        if (xDataCopyBuild.getMapping_script() != null) {
            DynamicObject scriptMapping = xDataCopyBuild.getScriptMapping();
            addResList(scriptMapping, "DataMapping.ScriptMapping", "Handler", nodeId++);
        }
    }

    /**
     * Chooses the load nodes by precedence: a handler class, then a target script (batch load when
     * it mentions "_tars"), then per-action nodes for an ENTITY or TABLE target schema; any other
     * schema type adds no load node.
     */
    private void buildTargetRes() {
        if (target_handler_class != null) {
            DynamicObject scriptLoad = xDataCopyBuild.getScriptLoad_class();
            addResList(scriptLoad, "DataLoad.ScriptLoad", "Handler", nodeId++);

        } else if (target_script != null) {
            if (target_script.contains("_tars")) {
                DynamicObject createScriptBatchLoad = xDataCopyBuild.getScriptBatchLoad(batch_size);
                addResList(createScriptBatchLoad, "DataLoad.ScriptBatchLoad", "Handler", nodeId++);
            } else {
                DynamicObject scriptLoad = xDataCopyBuild.getScriptLoad();
                addResList(scriptLoad, "DataLoad.ScriptLoad", "Handler", nodeId++);
            }
        } else {
            String schemaType = D.s((xDataCopyBuild.getTarget_schema()).get("type"));
            if ("ENTITY".equals(schemaType)) {
                for (DynamicObject object : xDataCopyBuild.getEntityActionMap(batch_size)) {
                    addResList(object, "DataLoad.EntityAction", "Handler", nodeId++);
                }
            } else if ("TABLE".equals(schemaType)) {
                // When no data-combination actions exist, plain table actions are used; otherwise
                // the XTableAction nodes take their place.
                if (xDataCopyBuild.getDataCombActionActionMap(batch_size) == null) {

                    for (DynamicObject object : xDataCopyBuild.getTableActionMap(batch_size)) {
                        addResList(object, "DataLoad.TableAction", "Handler", nodeId++);
                    }
                } else {
                    for (DynamicObject object : xDataCopyBuild.getDataCombActionActionMap(batch_size)) {
                        addResList(object, "DataLoad.XTableAction", "Handler", nodeId++);
                    }
                }
            }
        }
        // 这里加入end节点，完善节点关系
        this.addEndNode();
    }

    /**
     * The end node has fixed node id 2 and no resource type, so buildNode gives it no details.
     */
    private void addEndNode() {
        Map<String, Object> endMap = new LinkedHashMap<>();
        endMap.put("name", ResManager.loadKDString("结束", "XDataTriggerBuild_9", "isc-iscx-platform-core"));
        XFlowNodeParam xDataFlowNode = new XFlowNodeParam(endMap, null, "End", 2, this.nodeIndex++);
        buildResList.add(xDataFlowNode);

    }

    /**
     * Order matters: dataCopy and pre_number are needed by checkDataFlowIsExists, and trigger_type
     * is checked right after it is read.
     */
    private void initParams() {
        this.dataCopy = xDataCopyBuild.getDataCopy();
        this.pre_number = xDataCopyBuild.getPre_number();
        checkDataFlowIsExists();

        this.input = xDataCopyBuild.getInput();
        this.trigger_type = D.s(this.dataCopyTrigger.get("trigger_type"));
        getEventType();
        this.events = D.s(this.dataCopyTrigger.get("events"));
        this.schedule = D.s(this.dataCopyTrigger.get("schedule"));

        this.target_script = D.s(this.dataCopy.get("target_script_tag"));
        this.target_handler_class = D.s(this.dataCopy.get("target_handler"));
        // D.i turns a missing batch size into whatever it returns for null; the value is passed to
        // the batch and action builders.
        this.batch_size = D.i(this.dataCopyTrigger.get("batch_size"));

        // The input and output models are recorded as resources typed by their type number,
        // without node ids.
        addResList(this.xDataCopyBuild.getInput(), this.xDataCopyBuild.getInput().getDynamicObject("type").getString("number"));
        addResList(this.xDataCopyBuild.getOutput(), this.xDataCopyBuild.getOutput().getDynamicObject("type").getString("number"));
    }

    /**
     * Throws if a data flow with this plan's derived number already sits in the same solution
     * catalog, so converting the same plan twice is stopped before anything is created.
     */
    private void checkDataFlowIsExists() {
        String number = ResNumberUtil.buildNumber(this.pre_number, this.dataCopyTrigger.getLong("id"), "DataWeaver.DataFlow");
        if (QueryServiceHelper.exists("iscx_resource", new QFilter[]{new QFilter("type", "=", "DataWeaver.DataFlow").and("number", "=", number).and("catalog.id", "=", this.solutionCatalog.getPkValue())})) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前解决方案目录下已存在编码【%1$s】的数据流，可能是由编码为【%2$s】的启动方案导入而来，请检查。", "XDataTriggerBuild_10", "isc-iscx-platform-core"), number, this.dataCopyTrigger.getString("number")));
        }
    }


    /**
     * Prefers the system set on the trigger and falls back to the data copy's property; if both
     * are empty the lookup fails.
     */
    private DataSource getRealDataSource(DynamicObject trigger, DynamicObject dataCopy, String newSystem, String dataSourceProp) {
        DynamicObject srcDataSource = trigger.getDynamicObject(newSystem);
        if (srcDataSource == null) {
            srcDataSource = dataCopy.getDynamicObject(dataSourceProp);
        }
        return DataSource.get(D.l(srcDataSource.getPkValue()));
    }

    public List<DynamicObject> getRollBackRes() {
        return new ArrayList<>(this.rollBackRes);
    }

    /**
     * Maps each parameter name to its remark trimmed to 200 characters; a duplicate name keeps the
     * last remark, and names missing here give a null description.
     */
    private Map<String, Object> getFilterParamDesc() {
        DynamicObjectCollection param_entries = this.dataCopy.getDynamicObjectCollection("param_entries");
        DynamicObjectCollection params_entryentity = this.dataCopyTrigger.getDynamicObjectCollection("params_entryentity");
        param_entries.addAll(params_entryentity);
        if (param_entries.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, Object> map = new HashMap<>(param_entries.size());

        for (DynamicObject s : param_entries) {
            String field = D.s(s.get("params_name"));
            map.put(field, StringUtil.trim(s.get("params_remark"), 200));
        }
        return map;
    }

}
