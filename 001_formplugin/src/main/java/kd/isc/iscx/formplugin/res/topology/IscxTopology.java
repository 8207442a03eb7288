/*
 * Contract for listing a resource's upstream and downstream neighbour resources.
 */
package kd.isc.iscx.formplugin.res.topology;

import java.util.Set;

public interface IscxTopology {

	public Set<String> getUpStreamSet();

	public Set<String> getDownStreamSet();

}
