/*
 * Topology variant with no behaviour of its own: it passes the id and source type straight to
 * AbstractIscxTopology.
 */
package kd.isc.iscx.formplugin.res.topology;

public class ValueConvertTopology extends AbstractIscxTopology {

    public ValueConvertTopology(long id, String sourceType) {
        super(id, sourceType);
    }
}
