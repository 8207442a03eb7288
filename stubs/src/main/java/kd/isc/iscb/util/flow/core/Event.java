// Replacement for the base platform's flow-engine events that listeners are registered for.
package kd.isc.iscb.util.flow.core;

public enum Event {
	ON_READY, ON_APP_COMPLETED, ON_COMPLETED, ON_SUSPENED, ON_RESUMED, ON_TERMINATED;
}
