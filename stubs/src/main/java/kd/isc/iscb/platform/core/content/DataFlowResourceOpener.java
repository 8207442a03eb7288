// Stand-in for the base platform's DataFlowResourceOpener (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.content;

public interface DataFlowResourceOpener {
}
