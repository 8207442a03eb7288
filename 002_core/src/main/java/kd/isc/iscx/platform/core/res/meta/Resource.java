/*
 * Holds the shared identity and placement of a loaded resource. Id, number, name and type are
 * passed in directly, while catalog and scope ids and names are read from a details map under the
 * keys "catalog.id", "catalog.name", "scope.id" and "scope.name". Equality and hash code rest on
 * the id alone, within one concrete class.
 */
package kd.isc.iscx.platform.core.res.meta;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscx.platform.core.res.ResourceType;

public abstract class Resource implements ObjectSizeIgnored {

	private long id;
	private String number;
	private String name;
	private ResourceType resourceType;

	private long catalogId;
	private String catalogName;
	private long scopeId;
	private String scopeName;

	/**
	 * The details map must not be null, because get is called on it directly for all four catalog
	 * and scope keys.
	 */
	protected Resource(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.resourceType = resourceType;
		this.catalogId = D.l(details.get("catalog.id"));
		this.catalogName = D.s(details.get("catalog.name"));
		this.scopeId = D.l(details.get("scope.id"));
		this.scopeName = D.s(details.get("scope.name"));
	}

	public final String getScopeName() {
		return scopeName;
	}

	final public long getScopeId() {
		return scopeId;
	}

	final public long getCatalogId() {
		return catalogId;
	}

	final public String getCatalogName() {
		return catalogName;
	}

	final public long getId() {
		return id;
	}

	final public String getNumber() {
		return number;
	}

	public final String getName() {
		return name;
	}

	final public ResourceType getResourceType() {
		return resourceType;
	}

	@Override
	final public String toString() {
		return name + "［" + number + "］/ " + resourceType;
	}

	@Override
	final public int hashCode() {
		final int prime = 31;
		// Folds the 64-bit id into 32 bits by XOR of its high and low halves and adds 31. For
		// example, id 1 gives 31 + 1 = 32, so only the id feeds the hash, matching equals.
		return prime + (int) (id ^ (id >>> 32));
	}

	@Override
	final public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes rather than using instanceof keeps two different subclasses with
		// the same id unequal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Resource other = (Resource) obj;
		return id == other.id;
	}
}
