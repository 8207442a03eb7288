/*
 * Checks ResEditorUtil.toMap. A stored resource becomes a reference map flagged $ref, carrying the
 * entity name, primary key and number. A catalog object is refused with KDBizException, and null
 * maps to null.
 */
package kd.isc.iscx.platform.core.res.meta.build.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ResourceReferenceTest {

	@Test
	void detailsReferenceResourcesOnlyAndNeverTheirCatalogs() {
		// The test expects RESPONSE_OF_DATA_LOAD to be in the store already; nothing here saves
		// it.
		DynamicObject response = BusinessDataServiceHelper.loadSingle("iscx_resource",
				new QFilter[] { new QFilter("number", "=", "RESPONSE_OF_DATA_LOAD") });
		Map<String, Object> ref = ResEditorUtil.toMap(response);
		assertEquals(Boolean.TRUE, ref.get("$ref"));
		assertEquals("iscx_resource", ref.get("type"));
		assertEquals(response.getPkValue(), ref.get("id"));
		assertEquals("RESPONSE_OF_DATA_LOAD", ref.get("number"));

		assertThrows(KDBizException.class, () -> ResEditorUtil.toMap(response.getDynamicObject("catalog")));
		assertNull(ResEditorUtil.toMap(null));
	}
}
