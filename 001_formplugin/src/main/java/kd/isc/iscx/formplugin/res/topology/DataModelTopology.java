/*
 * Adds no behaviour; both neighbour lookups come from the shared base.
 */
package kd.isc.iscx.formplugin.res.topology;

public class DataModelTopology extends AbstractIscxTopology {

	public DataModelTopology(long id, String type) {
		super(id, type);
	}

}
