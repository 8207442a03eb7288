// Stand-in for the base platform's TaskCancelException (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.except;

public class TaskCancelException extends RuntimeException {
}
