/*
 * Flow application that fills one master record with its entry rows. On each invoke it takes the
 * input data, reads and narrows the master key and queries the entry model for rows whose foreign
 * key equals that key. It then re-checks each row in memory and stores the list in the input data
 * under the entry alias. compile does nothing.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dw.DataCompareUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.job.Util;

public class EntriesReaderApplication implements Application {

	private EntriesReader reader;
	private Connector connector;

	public EntriesReaderApplication(EntriesReader reader, Connector connector) {
		this.reader = reader;
		this.connector = connector;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		Map<String, Object> data = Util.getInputData(e, reader);

		// getMasterId narrows the key to the foreign key's type. The in-memory check needs this
		// because Objects.equals treats Integer 5 and Long 5 as different.
		Object masterId = getMasterId(reader, data);
		List<Map<String, Object>> list = queryEntries(masterId);

		// Rows whose foreign key does not equal the master id are dropped, even if the query
		// returned them.
		List<Map<String, Object>> entries = filterEntries(masterId, list);
		data.put(reader.getEntryAlias(), entries);
	}

	private List<Map<String, Object>> filterEntries(Object masterId, List<Map<String, Object>> list) {
		List<Map<String, Object>> entries = new ArrayList<>(list.size());
		String foreignKey = reader.getEntryForeignKeyField();
		for (Map<String, Object> item : list) {
			Object foreignId = item.get(foreignKey);
			if (Objects.equals(masterId, foreignId)) {
				entries.add(item);
			}
		}
		return entries;
	}

	private List<Map<String, Object>> queryEntries(Object masterId) {
		List<Map<String, Object>> filters = generateFilters(masterId);
		AbstractDataModel entryModel = reader.getEntryModel();
		// try-with-resources closes the connection after queryList has returned the full list.
		try (ConnectionWrapper connection = connector.getConnection()) {
			DataQuery query = new DataQuery(reader.getId(),
					reader.getNumber(), reader.getName(),
					entryModel, entryModel,
					reader.getRequired(),
					filters);
			return DataCompareUtil.queryList(connection, query, 0, null);
		}
	}

	static Object getMasterId(EntriesReader reader, Map<String, Object> data) {
		DataType foreignType = reader.getEntryForeignKeyType();
		String masterPK = reader.getMasterPrimaryKeyField();
		Object masterId = foreignType.narrow(data.get(masterPK));
		// A missing master key fails with an exception that names the master key field.
		if (masterId == null) {
			throw new NullPointerException(masterPK + " is null.");
		}
		return masterId;
	}

	/**
	 * One filter, foreign key = masterId, with no brackets or link. It uses the
	 * "filter_value_fixed" key that DatabaseQuery reads.
	 */
	private List<Map<String, Object>> generateFilters(Object masterId) {
		Map<String, Object> item = new HashMap<>(4);
		item.put("filter_column", reader.getEntryForeignKeyField());
		item.put("filter_compare", "=");
		item.put("filter_value_fixed", masterId);
		return Collections.singletonList(item);
	}

}
