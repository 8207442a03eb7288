/*
 * Declares an empty public class with no fields or methods.
 */
package kd.isc.iscx.platform.core.res.meta.fm;

public class VueNode {
}
