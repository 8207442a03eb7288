// Replacement for the base platform's flow-engine variable scope: what an application compiles against (a node of the flow).
package kd.isc.iscb.util.flow.core;

public interface VariableScope {
}
