/*
 * Keeps a registry of resource types keyed by their number string, filled once in the static
 * initializer and read through get. Each type carries a number, a form id used for both creating
 * and editing, and a name loaded lazily from the iscx_resource_type entity. Registered parser
 * subclasses implement parse, which turns a stored resource's id, number, name and details map
 * into a Resource. Types registered with only a number and a form id get an anonymous subclass
 * whose parse throws UnsupportedOperationException. Callers obtain a type with get, then call
 * parse or read its form ids.
 */
package kd.isc.iscx.platform.core.res;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.meta.dm.DataEntity;
import kd.isc.iscx.platform.core.res.meta.dm.DataStruct;
import kd.isc.iscx.platform.core.res.meta.dm.DataTable;
import kd.isc.iscx.platform.core.res.meta.dm.DataView;
import kd.isc.iscx.platform.core.res.meta.dp.DataQuery;
import kd.isc.iscx.platform.core.res.meta.dp.DataReader;
import kd.isc.iscx.platform.core.res.meta.dp.EntriesReader;
import kd.isc.iscx.platform.core.res.meta.dp.ReferReader;
import kd.isc.iscx.platform.core.res.meta.dp.ScriptQuery;
import kd.isc.iscx.platform.core.res.meta.dp.ScriptReader;
import kd.isc.iscx.platform.core.res.meta.ds.DataTableLoad;
import kd.isc.iscx.platform.core.res.meta.ds.EntityLoad;
import kd.isc.iscx.platform.core.res.meta.ds.NoticeSend;
import kd.isc.iscx.platform.core.res.meta.ds.ScriptBatchLoad;
import kd.isc.iscx.platform.core.res.meta.ds.ScriptLoad;
import kd.isc.iscx.platform.core.res.meta.ds.XTableLoad;
import kd.isc.iscx.platform.core.res.meta.ds.XWebAPI;
import kd.isc.iscx.platform.core.res.meta.dw.DataCombInit;
import kd.isc.iscx.platform.core.res.meta.dw.DataCompare;
import kd.isc.iscx.platform.core.res.meta.dw.DataFilter;
import kd.isc.iscx.platform.core.res.meta.dw.DataFilterX;
import kd.isc.iscx.platform.core.res.meta.dw.DataFlow;
import kd.isc.iscx.platform.core.res.meta.event.ApiEvent;
import kd.isc.iscx.platform.core.res.meta.event.BizEvent;
import kd.isc.iscx.platform.core.res.meta.event.MQueueEvent;
import kd.isc.iscx.platform.core.res.meta.event.ManualEvent;
import kd.isc.iscx.platform.core.res.meta.event.TimerEvent;
import kd.isc.iscx.platform.core.res.meta.fn.ScriptFunction;
import kd.isc.iscx.platform.core.res.meta.map.FieldMapping;
import kd.isc.iscx.platform.core.res.meta.map.ScriptMapping;
import kd.isc.iscx.platform.core.res.meta.map.ScriptMappingX;
import kd.isc.iscx.platform.core.res.meta.vc.AutoMappingRule;
import kd.isc.iscx.platform.core.res.meta.vc.CompositeRule;
import kd.isc.iscx.platform.core.res.meta.vc.ConstLookupTable;
import kd.isc.iscx.platform.core.res.meta.vc.JavaRule;
import kd.isc.iscx.platform.core.res.meta.vc.SQLRuleX;
import kd.isc.iscx.platform.core.res.meta.vc.ScriptRule;

/**
 * The class is abstract and its constructor protected, so every registered type, including each
 * parser passed to register, is a subclass instance.
 */
public abstract class ResourceType {

    private final String number;// 资源类型标识
    /**
     * Null until getName first loads it; volatile makes a loaded value visible to other threads
     * without a lock.
     */
    private volatile Object name;// 资源类型名称
    private final String newFormId;// 新建表单标识
    private final String editFormId;// 编辑表单标识

    /**
     * The single form id is stored in both the new and the edit field, so the two fields hold the
     * same value.
     */
    protected ResourceType(String number, String formId) {
        this.number = number;
        this.newFormId = formId;
        this.editFormId = formId;
    }

    /**
     *
     * @return 资源类型的标识
     */
    public String getNumber() {
        return number;
    }

    /**
     *
     * @return 资源类型的名称
     */

    public String getName() {
        // Reads the field once into a local so that the null check and the return see the same
        // value. On the first call it loads the iscx_resource_type record whose key is this type's
        // number and caches its name. No lock is taken, so concurrent first calls may each load
        // and write the field.
        Object name = this.name;
        if (name == null) {
            DynamicObject o = BusinessDataServiceHelper.loadSingle(number, "iscx_resource_type");
            this.name = name = o.get("name");
        }
        return name.toString();
    }

    /**
     *
     * @return 新增资源的表单标识
     */
    public String getNewFormId() {
        return newFormId;
    }

    /**
     *
     * @return 编辑资源的表单标识
     */
    public String getEditFormId() {
        return editFormId;
    }

    @Override
    public String toString() {
        return number;
    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean isExtensible() {
        return false;
    }

    /**
     * Each registered parser implements this to build the Resource for one stored record from its
     * id, number, name and details map.
     */
    public abstract Resource parse(long id, String number, String name, Map<String, Object> details);

    /**
     * Looks up the exact number. An unregistered number, or null, throws
     * UnsupportedOperationException carrying that number, so callers never receive null.
     */
    public static ResourceType get(String number) {
        ResourceType type = types.get(number);
        if (type != null) {
            return type;
        }
        throw new UnsupportedOperationException(number);
    }


    /**
     * Insertion-ordered, so iteration follows the registration order in the static block. It is
     * filled during class initialization and read by get.
     */
    private static final Map<String, ResourceType> types;

    // 注册尚不支持解析的资源类型
    private static void register(String number, String formId) {
        // The anonymous subclass gives the type a number and form ids, so get and the form getters
        // work, while any parse call fails with a localized UnsupportedOperationException naming
        // the type.
        ResourceType type = new ResourceType(number, formId) {

            @Override
            public Resource parse(long id, String number, String name, Map<String, Object> details) {
                throw new UnsupportedOperationException(String
                        .format(ResManager.loadKDString("TODO - 资源类型解析：%s", "ResourceType_40", "isc-iscx-platform-core"), getNumber()));
            }
        };
        // Keyed by getNumber: registering a second type with the same number replaces the earlier
        // entry but keeps the earlier position in iteration order.
        types.put(type.getNumber(), type);
    }

    private void clear() {
        types.clear();
    }

    private static void register(ResourceType type) {
        types.put(type.getNumber(), type);
    }

    static {
        // The map must exist before any register call, since both register overloads write to it.
        types = new LinkedHashMap<String, ResourceType>();

        // 数据模型
        register(new DataEntity.DataEntityParser("DataModel.Entity", "iscx_res_data_entity"));
        register(new DataTable.DataTableParser("DataModel.Table", "iscx_res_data_table"));
        register(new DataView.DataViewParser("DataModel.Query", "iscx_res_data_view"));
        register(new DataComb.DataCombParser("DataModel.DataComb", "iscx_res_data_comb"));
        register(new DataStruct.DataStructParser("DataModel.Struct", "iscx_res_data_struct"));

        // 事件模型
        register(new ManualEvent.ManualEventParser("EventModel.Manual", "iscx_res_event_manual"));
        register(new TimerEvent.TimerEventParser("EventModel.Timer", "iscx_res_event_timer"));
        register(new BizEvent.BizEventParser("EventModel.BizEvent", "iscx_res_event_biz_op"));
        register(new MQueueEvent.MQueueEventParser("EventModel.MQ", "iscx_res_event_mq_consume"));
        // Types such as EventModel.Poll are registered by number and form id only, so get resolves
        // them but parse throws.
        register("EventModel.Poll", "iscx_res_event_poll");
        register(new ApiEvent.ApiEventParser("EventModel.API", "iscx_res_event_api_raiser"));
        register("EventModel.UserDefined", "iscx_res_event_user_def");

        // 公用函数
        register(new ScriptFunction.ScriptFunctionParser("Function.ScriptFunction", "iscx_res_fn_script"));

        // 数据抽取
        register(new DataQuery.DataQueryParser("DataExtract.DataQuery", "iscx_res_dp_data_query"));
        register(new ScriptReader.ScriptReadParser("DataExtract.ScriptRead", "iscx_res_dp_script_read"));
        register(new DataReader.DataReaderParser("DataExtract.DataRead", "iscx_res_dp_data_read"));
        register(new ScriptQuery.ScriptQueryParser("DataExtract.ScriptQuery", "iscx_res_dp_script_query"));
        register(new EntriesReader.EntriesReaderParser("DataExtract.EntriesRead", "iscx_res_dp_entries_read"));
        register(new ReferReader.ReferReaderParser("DataExtract.ReferRead", "iscx_res_dp_refer_read"));

        // 数据加载
        register(new DataTableLoad.DataTableLoadParser("DataLoad.TableAction", "iscx_res_ds_table_action"));
        register(new EntityLoad.EntityLoadParser("DataLoad.EntityAction", "iscx_res_ds_entity_action"));
        register(new ScriptLoad.ScriptLoadParser("DataLoad.ScriptLoad", "iscx_res_ds_script_load"));
        register(new ScriptBatchLoad.ScriptBatchLoadParser("DataLoad.ScriptBatchLoad", "iscx_res_ds_script_batch"));
        register(new XTableLoad.XTableLoadParser("DataLoad.XTableAction", "iscx_res_ds_xtable_action"));
        register(new XWebAPI.XWebAPIParser("DataLoad.WebAPI", "iscx_res_ds_webapi"));
        // Like EventModel.Poll, MessagePublish and UserDefEventRaiser have form ids but no parser.
        register("DataLoad.MessagePublish", "iscx_res_ds_mq_publish");
        register(new NoticeSend.NoticeSendParser("DataLoad.NoticeSend", "iscx_res_ds_notice_send"));
        register("DataLoad.UserDefEventRaiser", "iscx_res_ds_ude_raiser");

        // 数据映射
        register(new FieldMapping.FieldMappingParser("DataMapping.FieldMapping", "iscx_res_transfer_field_m"));
        register(new ScriptMapping.ScriptMappingParser("DataMapping.ScriptMapping", "iscx_res_transfer_script"));
        register(new ScriptMappingX.ScriptMappingXParser("DataMapping.ScriptMappingX", "iscx_res_transfer_scriptx"));

        // 值转换
        register(new ConstLookupTable.ConstLookupTableParser("ValueConvert.ConstLookupTable", "iscx_res_vc_lookup"));
        register(new SQLRuleX.SQLRuleParser("ValueConvert.SQLRule", "iscx_res_vc_sql"));
        register(new ScriptRule.ScriptRuleParser("ValueConvert.ScriptRule", "iscx_res_vc_script"));
        register("ValueConvert.ManualMappingRule", "iscx_res_vc_manual");
        register(new AutoMappingRule.AutoMappingRuleParser("ValueConvert.AutoMappingRule", "iscx_res_vc_candidate_key"));
        register(new JavaRule.JavaRuleParser("ValueConvert.JavaRule", "iscx_res_vc_java"));
        register(new CompositeRule.CompositeRuleParser("ValueConvert.CompositeRule", "iscx_res_vc_composit_rule"));

        // 数据编织
        register(new DataFlow.DataFlowResourceParser("DataWeaver.DataFlow", "iscx_res_df_flow_diagram"));
        register("DataWeaver.SubDataFlow", "iscx_res_df_subflow");
        register(new DataFilter.DataFilterParser("DataWeaver.DataFilter", "iscx_res_dw_data_filter"));
        register(new DataFilterX.DataFilterXParser("DataWeaver.DataFilterX", "iscx_res_dw_data_filterx"));
        register(new DataCompare.DataCompareParser("DataWeaver.DataCompare", "iscx_res_dw_data_compare"));
        register(new DataCombInit.DataCombInitParser("DataWeaver.DataCombInit", "iscx_res_dw_data_comb_ini"));
        register("DataWeaver.ScriptCompare", "iscx_res_dw_script_compar");
    }
}
