// Stand-in for the base platform's VariableScope (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

public interface VariableScope {
}
