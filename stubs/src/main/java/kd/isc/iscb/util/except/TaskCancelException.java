// Replacement for the base platform's TaskCancelException: unchecked; ends a task that was cancelled.
package kd.isc.iscb.util.except;

public class TaskCancelException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
