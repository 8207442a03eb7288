/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package kd.isc.iscx.formplugin.res.guide;

public class DataFlowNodeParams {
}
