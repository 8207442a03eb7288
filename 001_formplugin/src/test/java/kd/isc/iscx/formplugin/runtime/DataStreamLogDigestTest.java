/*
 * Creates a struct data model whose digest format is "#{number}/#{customer.name}". It checks that
 * DataStreamLogFormPlugin.getDigest fills the format from a record and follows the dotted path
 * into the nested customer map, which gives "SO-1/ACME". A null record leaves both placeholders
 * empty, so only the literal slash remains.
 */
package kd.isc.iscx.formplugin.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscx.platform.core.res.CatalogType;
import kd.isc.iscx.platform.core.res.meta.build.util.ResEditorUtil;

/** A stream error log shows each record by its data model's digest format (F23), run as the script $$("..."). */
class DataStreamLogDigestTest {

	@Test
	void digestFillsTheFormatFromTheRecord() {
		RequestContext.set(new RequestContext(1L, "admin", "tenant_a"));
		Map<String, Object> details = new HashMap<>();
		details.put("digest_format", "#{number}/#{customer.name}");
		// The model is filed under the catalog whose type is Common, and the details map carries
		// the digest format into the new resource.
		long id = ResEditorUtil.createResource("DataModel.Struct", "ORDER_DIGEST", "order", "",
				BusinessDataServiceHelper.loadSingle("iscx_catalog", new QFilter[] { new QFilter("type", "=", CatalogType.Common.name()) }), details);
		Map<String, Object> row = new HashMap<>();
		row.put("number", "SO-1");
		row.put("customer", Map.of("name", "ACME"));
		assertEquals("SO-1/ACME", DataStreamLogFormPlugin.getDigest(id, row));
		assertEquals("/", DataStreamLogFormPlugin.getDigest(id, null));
	}
}
