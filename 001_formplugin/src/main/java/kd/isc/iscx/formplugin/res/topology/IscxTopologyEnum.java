/*
 * Maps each resource type to the topology class that knows its neighbours. Every constant is named
 * after a dotted type with the dots turned into underscores, and it builds its topology with that
 * dotted name; get performs the reverse lookup from a type string. buildName produces the display
 * label for an id, loading data flow triggers from their own entity instead of iscx_resource.
 */
package kd.isc.iscx.formplugin.res.topology;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public enum IscxTopologyEnum {

	/**
	 * All five data model kinds share DataModelTopology, which adds nothing to the base tag-scan
	 * and model lookups.
	 */
	DataModel_Entity {
		@Override
		public IscxTopology getTopology(long id) {
			return new DataModelTopology(id, "DataModel.Entity");
		}
	},

	DataModel_Table {
		@Override
		public IscxTopology getTopology(long id) {
			return new DataModelTopology(id, "DataModel.Table");
		}
	},

	DataModel_Query {
		@Override
		public IscxTopology getTopology(long id) {
			return new DataModelTopology(id, "DataModel.Query");
		}
	},

	DataModel_Struct {
		@Override
		public IscxTopology getTopology(long id) {
			return new DataModelTopology(id, "DataModel.Struct");
		}
	},

	DataModel_DataComb {
		@Override
		public IscxTopology getTopology(long id) {
			return new DataModelTopology(id, "DataModel.DataComb");
		}
	},

	// EventModel.Manual
	EventModel_Manual {
		@Override
		public IscxTopology getTopology(long id) {
			// Every event model kind shares EventModelTopology, which reads provider and model ids
			// from the details_tag JSON.
			return new EventModelTopology(id, "EventModel.Manual");
		}
	},

	// EventModel.API
	EventModel_API {
		@Override
		public IscxTopology getTopology(long id) {
			return new EventModelTopology(id, "EventModel.API");
		}
	},

	// MQ
	EventModel_MQ {
		@Override
		public IscxTopology getTopology(long id) {
			return new EventModelTopology(id, "EventModel.MQ");
		}
	},

	// 定时
	EventModel_Timer {
		@Override
		public IscxTopology getTopology(long id) {
			return new EventModelTopology(id, "EventModel.Timer");
		}
	},

	// 业务事件
	EventModel_BizEvent {
		@Override
		public IscxTopology getTopology(long id) {
			return new EventModelTopology(id, "EventModel.BizEvent");
		}
	},

	Function_ScriptFunction {
		@Override
		public IscxTopology getTopology(long id) {
			// Functions and the extract, load and value-convert kinds, plus plain script mapping
			// and two weaver kinds, use NormalTopology; a new type needs only a constant whose
			// name is the dotted type with underscores.
			return new NormalTopology(id, "Function.ScriptFunction");
		}
	},

	// 数据查询
	DataExtract_DataQuery {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataExtract.DataQuery");
		}
	},

	// 数据抽取
	DataExtract_DataRead {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataExtract.DataRead");
		}
	},

	// 引用抽取
	DataExtract_RefDataRead {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataExtract.RefDataRead");
		}
	},

	// 脚本查询
	DataExtract_ScriptQuery {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataExtract.ScriptQuery");
		}
	},

	// 分录抽取
	DataExtract_EntriesRead {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataExtract.EntriesRead");
		}
	},

	// 分录抽取(对象)
	DataExtract_ReferRead {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataExtract.ReferRead");
		}
	},

	// 脚本抽取
	DataExtract_ScriptRead {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataExtract.ScriptRead");
		}
	},

	// 表格操作
	DataLoad_TableAction {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataLoad.TableAction");
		}
	},

	// 脚本批量导入
	DataLoad_ScriptBatchLoad {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataLoad.ScriptBatchLoad");
		}
	},

	// 扩展表格操作
	DataLoad_XTableAction {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataLoad.XTableAction");
		}
	},

	// 实体操作
	DataLoad_EntityAction {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataLoad.EntityAction");
		}
	},

	// 脚本加载
	DataLoad_ScriptLoad {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataLoad.ScriptLoad");
		}
	},

	// 调用WEB API
	DataLoad_WebAPI {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataLoad.WebAPI");
		}
	},

	// 消息通知
	DataLoad_NoticeSend {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataLoad.NoticeSend");
		}
	},

	// 数据映射
	DataMapping_FieldMapping {
		@Override
		public IscxTopology getTopology(long id) {
			// Field mapping and ScriptMappingX use DataMappingTopology so the value-convert rules
			// of mapping entries show downstream, unlike plain ScriptMapping below.
			return new DataMappingTopology(id, "DataMapping.FieldMapping");
		}
	},

	DataMapping_ScriptMappingX {
		@Override
		public IscxTopology getTopology(long id) {
			return new DataMappingTopology(id, "DataMapping.ScriptMappingX");
		}
	},

	// 脚本映射
	DataMapping_ScriptMapping {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataMapping.ScriptMapping");
		}
	},

	// 常量查找表
	ValueConvert_ConstLookupTable {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "ValueConvert.ConstLookupTable");
		}
	},

	// SQL规则
	ValueConvert_SQLRule {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "ValueConvert.SQLRule");
		}
	},

	// 脚本规则
	ValueConvert_ScriptRule {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "ValueConvert.ScriptRule");
		}
	},

	// 组合规则
	ValueConvert_CompositeRule {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "ValueConvert.CompositeRule");
		}
	},

	// Java规则
	ValueConvert_JavaRule {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "ValueConvert.JavaRule");
		}
	},

	// 自动映射规则
	ValueConvert_AutoMappingRule {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "ValueConvert.AutoMappingRule");
		}
	},

	// 数据流编排
	DataWeaver_DataFlow {
		@Override
		public IscxTopology getTopology(long id) {
			return new DataWeaverTopology(id, "DataWeaver.DataFlow");
		}
	},

	// 脚本函数过滤器
	DataWeaver_DataFilterX {
		@Override
		public IscxTopology getTopology(long id) {
			// DataFilterX reuses DataCombInitTopology, so its downstream is just the data_model id
			// in its details rather than the nodes of a flow.
			return new DataCombInitTopology(id, "DataWeaver.DataFilterX");
		}
	},

	// 数据组合
	DataWeaver_DataCombInit {
		@Override
		public IscxTopology getTopology(long id) {
			return new DataCombInitTopology(id, "DataWeaver.DataCombInit");
		}
	},

	// 过滤编排
	DataWeaver_DataFilter {
		@Override
		public IscxTopology getTopology(long id) {
			// Plain DataFilter goes to NormalTopology, not the combination topology used by
			// DataFilterX and DataCombInit.
			return new NormalTopology(id, "DataWeaver.DataFilter");
		}
	},

	// 清洗对比
	DataWeaver_DataCompare {
		@Override
		public IscxTopology getTopology(long id) {
			return new NormalTopology(id, "DataWeaver.DataCompare");
		}
	},

	// 触发器
	iscx_data_flow_trigger {
		@Override
		public IscxTopology getTopology(long id) {
			// The lowercase name equals the trigger entity name, so the type
			// iscx_data_flow_trigger, which has no dot, resolves here unchanged through get.
			return new DataFlowTriggerTopology(id, "iscx_data_flow_trigger");
		}
	};

	/**
	 * Called with the record id; each constant returns a new topology object per call.
	 */
	public abstract IscxTopology getTopology(long id);

	/**
	 * Labels a trigger by its name placed into the localized pattern for key IscxTopologyEnum_1;
	 * any other type is read as an iscx_resource.
	 */
	public static String buildName(long id, String type) {
		if ("iscx_data_flow_trigger".equals(type)) {
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "iscx_data_flow_trigger");
			return String.format(ResManager.loadKDString("启动方案-%s", "IscxTopologyEnum_1", "isc-iscx-platform-formplugin"), trigger.getString("name"));
		} else {
			DynamicObject res = BusinessDataServiceHelper.loadSingle(id, "iscx_resource");
			DynamicObject d_type = res.getDynamicObject("type");
			// The type reference is loaded again from its own entity by primary key, and group and
			// name are read from that copy; e.g. group G, type name N and resource name R give
			// G-N-R.
			DynamicObject dtype = BusinessDataServiceHelper.loadSingle(d_type.getPkValue(), d_type.getDataEntityType().getName());
			return dtype.getString("group") + '-' + dtype.getString("name") + '-' + res.getString("name");
		}
	}

	public static IscxTopology get(String type, long id) {
		// Dots become underscores, e.g. DataModel.Entity selects DataModel_Entity; valueOf throws
		// IllegalArgumentException for a type with no constant, and a null type throws
		// NullPointerException.
		return IscxTopologyEnum.valueOf(type.replace('.', '_')).getTopology(id);
	}
}
