/*
 * Declares an empty public class that has no members or behaviour.
 */
package kd.isc.iscx.formplugin.res.dm;

public class CompositeTableFormPlugin {
}
