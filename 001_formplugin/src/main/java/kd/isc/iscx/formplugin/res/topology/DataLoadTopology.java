/*
 * Relies entirely on the inherited upstream tag scan and downstream model lookup.
 */
package kd.isc.iscx.formplugin.res.topology;

public class DataLoadTopology extends AbstractIscxTopology {

	public DataLoadTopology(long id, String type) {
		super(id, type);
	}

}
