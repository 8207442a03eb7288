/*
 * Computes a field value from a data row; runOnSource tells whether it runs before assembling.
 */
package kd.isc.iscx.platform.core.res.meta.map.f;

import java.util.Map;

public interface EvaluatorX {

    Object eval(Map<String, Object> data);

    boolean runOnSource();
}
