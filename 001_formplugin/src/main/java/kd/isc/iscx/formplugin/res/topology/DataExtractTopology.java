/*
 * Uses the inherited tag-scan upstream and input/output model downstream unchanged.
 */
package kd.isc.iscx.formplugin.res.topology;

public class DataExtractTopology extends AbstractIscxTopology {

	public DataExtractTopology(long id, String type) {
		super(id, type);
	}

}
