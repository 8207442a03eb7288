/*
 * Resource that loads the child entry rows of one master record from a data combination. The
 * constructor resolves the data combination and picks the multi-row entry model named by
 * entry_alias, failing with a specific message when the alias is missing or names a single-row
 * reference model. It then reads the master key, foreign key and sort fields, the required result
 * fields and the batch size. build attaches either a batch application or a single-record
 * EntriesReaderApplication to the flow node. Both use the connector of the entry model's system.
 * Input and output are the same data combination.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dm.DataComb;
import kd.isc.iscx.platform.core.res.runtime.BatchSupportable;
import kd.isc.iscx.platform.core.res.runtime.Connector;

public class EntriesReader extends Resource implements BatchSupportable {

	private Map<String, Object> requires; // 必须字段
	/**
	 * Values above 1 switch isBatchMode on. 0 or 1 means one record at a time.
	 */
	private int batch_size;

	private DataComb dataComb;

	private String entry_alias;

	/**
	 * Field of the master data whose value is matched against entry_fk_field in each entry row.
	 */
	private String master_pk_field;
	private String entry_fk_field;

	/**
	 * Only exposed through getEntrySortField in the code shown.
	 */
	private String entry_sort_field;
	private AbstractDataModel entryModel;

	/**
	 * Creates an EntriesReader from the stored details of a resource.
	 */
	public static class EntriesReaderParser extends ResourceType {

		public EntriesReaderParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new EntriesReader(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}

	}

	// 结果字段保存key和数据模型走
	private EntriesReader(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		entry_alias = D.s(details.get("entry_alias"));
		dataComb = (DataComb) ResourceUtil.getResource(D.l(ResourceUtil.getValue(details, "data_model", "id")));
		entryModel = dataComb.getEntryModels().get(entry_alias);
		if (entryModel == null) {
			// Only entry models are accepted. A match among the reference models gets its own
			// message, which says the model must be multi-row.
			if (dataComb.getRefModels().get(entry_alias) != null) {
				throw new IscBizException(String.format(ResManager.loadKDString("分录数据读取【%1$s】依赖的数据组合【%2$s】中，字段别名为【%3$s】的关联数据模型必须是多行。",
						"EntriesReader_1", "isc-iscx-platform-core"), number, dataComb.getNumber(), entry_alias));
			} else {
				throw new IscBizException(String.format(ResManager.loadKDString("分录数据读取【%1$s】依赖的数据组合【%2$s】中，字段别名为【%3$s】的关联数据模型未定义。",
						"EntriesReader_0", "isc-iscx-platform-core"), number, dataComb.getNumber(), entry_alias));
			}
		}

		master_pk_field = D.s(details.get("master_pk_field"));
		entry_fk_field = D.s(details.get("entry_fk_field"));
		entry_sort_field = D.s(details.get("entry_sort_field"));

		requires = QueryUtil.createRequiredFieldsMap(entryModel, (List) details.get("result_fields"));
		// EntriesReaderApplication reads this field from every returned row to keep only those
		// belonging to the master, so it must be in the result.
		requires.put(entry_fk_field, 1); // 外键必须返回
		batch_size = D.i(details.get("batch_size"));
	}

	Map<String, Object> getRequired() {
		return requires;
	}

	public int getBatchSize() {
		return batch_size;
	}

	@Override
	public boolean isBatchMode() {
		return batch_size > 1;
	}

	public String getMasterPrimaryKeyField() {
		return master_pk_field;
	}

	public String getEntryForeignKeyField() {
		return entry_fk_field;
	}

	public String getEntrySortField() {
		return entry_sort_field;
	}

	public String getEntryAlias() {
		return entry_alias;
	}

	/**
	 * Type of the foreign key column in the entry model. It is used to narrow the master key so
	 * both sides compare with matching Java types.
	 */
	public DataType getEntryForeignKeyType() {
		return entryModel.getDataType().getField(entry_fk_field).getType();
	}

	public AbstractDataModel getEntryModel() {
		return entryModel;
	}

	@Override
	public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
		Connector connector = connectors.get(entryModel.getSystemInfo().getNumber());

		if (batchMode) {
			node.biz(new EntriesReaderXApplication(this, connector, batch_size), WAIT_FOR_BATCH_TASK);
		} else {
			node.biz(new EntriesReaderApplication(this, connector));
		}
	}

	@Override
	public boolean isFiberTerminal() {
		return false;
	}

	@Override
	public List<SystemInfo> requiredConnectors() {
		// Connectors are looked up by the entry model's system, and build picks the connector of
		// the same system.
		return D.asList(dataComb.getEntryModels().get(entry_alias).getSystemInfo());
	}

	@Override
	public AbstractDataModel getInput() {
		return dataComb;
	}

	@Override
	public AbstractDataModel getOutput() {
		return dataComb;
	}

}
