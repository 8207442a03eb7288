/*
 * Topology variant with no behaviour of its own: it hands the id and source type unchanged to
 * AbstractIscxTopology.
 */
package kd.isc.iscx.formplugin.res.topology;

public class NormalTopology extends AbstractIscxTopology {

	public NormalTopology(long id, String sourceTye) {
		super(id, sourceTye);
	}
}
