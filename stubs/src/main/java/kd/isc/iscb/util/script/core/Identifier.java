// Stand-in for the base platform's Identifier (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.core;

public abstract class Identifier {
}
