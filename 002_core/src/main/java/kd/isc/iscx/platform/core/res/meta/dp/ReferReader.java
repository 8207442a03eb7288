/*
 * Resource that looks up one referenced record for each master row of a data combination. Its
 * details give the reference alias, the master field holding the foreign key, the referenced
 * primary key field, the result fields and the batch size. build installs either a per-row
 * application or a batched one on a flow node, both using the connector of the reference model's
 * system. Input and output are both the data combination, because the referenced record is written
 * back into the master data under the alias.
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

/**
 * 关联数据读取。
 * 
 *
 */
public class ReferReader extends Resource implements BatchSupportable {

	/**
	 * Parses stored details into a ReferReader and reports the resource type as extensible.
	 */
	public static class ReferReaderParser extends ResourceType {

		public ReferReaderParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new ReferReader(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
	}

	private Map<String, Object> requires;
	private int batch_size;
	private DataComb dataComb;
	private String ref_alias;
	private String master_fk_field;
	private String ref_pk_field;
	private AbstractDataModel refModel;

	private ReferReader(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);

		this.ref_alias = D.s(details.get("ref_alias"));
		this.dataComb = (DataComb) ResourceUtil.getResource(D.l(ResourceUtil.getValue(details, "data_model", "id")));
		this.refModel = this.dataComb.getRefModels().get(this.ref_alias);


		// The alias must name a single-row reference model. If it names an entry model instead, a
		// separate error says it must be single-row; otherwise the error says it is undefined.
		if (this.refModel == null) {
			if (dataComb.getEntryModels().get(ref_alias)!=null){
				throw new IscBizException(String.format(ResManager.loadKDString("引用数据读取【%1$s】依赖的数据组合【%2$s】中，字段别名为【%3$s】的关联数据模型必须是单行。","ReferReader_1","isc-iscx-platform-core",new Object[0]), number, dataComb.getNumber(), ref_alias));
			}
			throw new IscBizException(String.format(ResManager.loadKDString("引用数据读取【%1$s】依赖的数据组合【%2$s】中，字段别名为【%3$s】的关联数据模型未定义。","ReferReader_0","isc-iscx-platform-core",new Object[0]), number, dataComb.getNumber(), ref_alias));

		}
		this.master_fk_field = D.s(details.get("master_fk_field"));
		this.ref_pk_field = D.s(details.get("ref_pk_field"));

		// The reference primary key is added after the result fields because both applications
		// match query rows to masters by that field.
		this.requires = QueryUtil.createRequiredFieldsMap(this.refModel, (List<Map<String, Object>>) details.get("result_fields"));
		this.requires.put(this.ref_pk_field, 1);

		// isBatchMode is true only above 1, so a batch size of 0 or 1 means per-row reading.
		this.batch_size = D.i(details.get("batch_size"));
	}

	Map<String, Object> getRequired() {
		return this.requires;
	}

	public int getBatchSize() {
		return this.batch_size;
	}

	public boolean isBatchMode() {
		return this.batch_size > 1;
	}

	public String getMasterForeignKeyField() {
		return this.master_fk_field;
	}

	public String getRefPrimaryKeyField() {
		return this.ref_pk_field;
	}

	public String getRefAlias() {
		return this.ref_alias;
	}

	/**
	 * Type of the reference primary key field. Master foreign key values are narrowed to it so
	 * they compare equal to the keys returned by the query.
	 */
	public DataType getRefPrimaryKeyType() {
		return this.refModel.getDataType().getField(this.ref_pk_field).getType();
	}

	public AbstractDataModel getRefModel() {
		return this.refModel;
	}

	/**
	 * The batchMode argument, not isBatchMode, decides which application is installed. In batch
	 * mode the node is registered with WAIT_FOR_BATCH_TASK.
	 */
	public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
		// The connector is taken from the reference model's system number.
		Connector connector = connectors.get(this.refModel.getSystemInfo().getNumber());
		if (batchMode)
			node.biz(new ReferReaderXApplication(this, connector,this.batch_size), BatchSupportable.WAIT_FOR_BATCH_TASK);
		else {
			node.biz(new ReferReaderApplication(this, connector));
		}
	}

	public boolean isFiberTerminal() {
		return false;
	}

	/**
	 * The only connector needed is the one for the reference model's system, the same system
	 * number build uses to pick the connector.
	 */
	public List<SystemInfo> requiredConnectors() {
		return D.asList(new SystemInfo[]{ this.dataComb.getRefModels().get(this.ref_alias).getSystemInfo() });
	}

	public AbstractDataModel getInput() {
		return this.dataComb;
	}

	public AbstractDataModel getOutput() {
		return this.dataComb;
	}
}
