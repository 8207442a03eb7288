/*
 * Supplies the default neighbour lookup for a resource. Upstream is every resource whose details
 * or extensions tag text contains this id, found by a LIKE query on the ISCB connection.
 * Downstream is the output and input model named in the resource's details. Both feed addResource,
 * which turns ids into type-number,id strings kept in insertion order without duplicates.
 */
package kd.isc.iscx.formplugin.res.topology;

import java.sql.Connection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public abstract class AbstractIscxTopology implements IscxTopology {
	protected long id;
	protected String type;

	public AbstractIscxTopology(long id, String type) {
		this.id = id;
		this.type = type;
	}

	@Override
	public Set<String> getUpStreamSet() {
		Set<String> resources = new LinkedHashSet<String>();
		String sql = "select distinct fid  from t_iscx_res_main where fdetails_tag like '%" + this.id + "%' or fextensions_tag like '%" + this.id + "%'";
		Connection cn = TX.getConnection("ISCB", false);
		// The reader is closed in the inner finally before the connection in the outer one, so
		// both are released even when reading fails.
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
			try {
				for (DataRow row = reader.read(); row != null; row = reader.read()) {
					this.addResource(resources, D.l(row.get("fid")));
				}

			} finally {
				DbUtil.close(reader);
			}
		} finally {
			DbUtil.close(cn, true);
		}
		return resources;
	}

	@Override
	public Set<String> getDownStreamSet() {
		Map<String, Object> details = DataFlowEditorUtil.getDetailsByResourceId(this.id);
		Set<String> downStream = new LinkedHashSet<String>(2);
		long output = D.l(ResourceUtil.getValue(details, new String[] {"output", "id"}));// 模型依赖
		this.addResource(downStream, output);
		long input = D.l(ResourceUtil.getValue(details, new String[] {"input", "id"}));// 模型依赖
		this.addResource(downStream, input);
		return downStream;
	}

	/**
	 * Ids of zero or less are skipped; otherwise the resource is loaded to read its type number,
	 * e.g. type number T and id 42 add T,42.
	 */
	public void addResource(Set<String> set, long res_id) {
		if (res_id > 0) {
			DynamicObject res = BusinessDataServiceHelper.loadSingle(res_id, "iscx_resource");
			String d_type = res.getDynamicObject("type").getString("number");
			set.add(d_type + ',' + res_id);
		}
	}
}
