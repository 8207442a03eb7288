/*
 * Cross-checks the seeded iscx_resource_type rows against the ResourceType registry. All 45 rows,
 * read in priority order, must resolve by number and carry the registry's name. Each must also
 * name a ResourceTypeGroup whose name plus a dot prefixes the type number.
 */
package kd.isc.iscx.platform.core.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ResourceTypeSeedTest {

	@Test
	void everyStoredResourceTypeIsRegisteredAndNamedFromItsRowInItsGroup() {
		DynamicObject[] rows = BusinessDataServiceHelper.load("iscx_resource_type", "number,name,group", new QFilter[0], "priority");
		assertEquals(45, rows.length);
		for (DynamicObject row : rows) {
			ResourceType type = ResourceType.get(row.getString("number"));
			assertEquals(row.getString("name"), type.getName());
			ResourceTypeGroup group = ResourceTypeGroup.get(row.getString("group"));
			assertTrue(type.getNumber().startsWith(group.name() + "."), type.getNumber());
		}
	}
}
