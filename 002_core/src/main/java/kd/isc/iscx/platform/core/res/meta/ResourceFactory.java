/*
 * Turns a stored configuration row of entity type "iscx_resource_rtm" into a Resource. It merges
 * the row's details, finds the ResourceType from "type.id", and lets that type parse the result
 * into a concrete subclass.
 */
package kd.isc.iscx.platform.core.res.meta;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.ResourceUtil;

public class ResourceFactory implements CacheableObjectFactory<Resource> {

	@Override
	public String entityType() {
		return "iscx_resource_rtm";
	}

	@Override
	public Resource create(DynamicObject cfg) {
		Map<String, Object> details = ResourceUtil.getMergedDetails(cfg);
		ResourceType type = ResourceType.get(cfg.getString("type.id"));
		// These four keys are the ones the Resource constructor reads back, so they must be in
		// details before parse is called.
		details.put("catalog.id", cfg.get("catalog.id"));
		details.put("catalog.name", cfg.get("catalog.name"));
		details.put("scope.id", cfg.get("scope.id"));
		details.put("scope.name", cfg.get("scope.name"));
		return type.parse(cfg.getLong("id"), cfg.getString("number"), cfg.getString("name"), details);
	}

	@Override
	public Class<Resource> target() {
		return Resource.class;
	}

}
