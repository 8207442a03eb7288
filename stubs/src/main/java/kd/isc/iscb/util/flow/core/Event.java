// Stand-in for the base platform's Event (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.flow.core;

public enum Event {
	ON_APP_COMPLETED, ON_COMPLETED, ON_READY, ON_RESUMED, ON_SUSPENED, ON_TERMINATED;
}
