/*
 * Handles debug mode, which is recorded as a "#DEBUG_<collector name>" suffix on the stream
 * number: building such numbers, testing for the suffix, and attaching a debugger trace to a fiber
 * or notifying the event model.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.trace.FlowDebuggerResource;
import kd.isc.iscb.util.flow.trace.FlowDebuggerTrace;
import kd.isc.iscb.util.flow.trace.LineCollector;
import kd.isc.iscb.util.script.encoding.Encoding;
import kd.isc.iscx.platform.core.res.meta.event.AbstractEventModel;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

public class FiberUtil
{
  public static void prepareDebugger(FlowRuntime fiber, DataStream stream)
  {
    int index = stream.getNumber().lastIndexOf("#DEBUG_");
    // The marker must appear after position 0, so a number that starts with it counts as
    // non-debug. For "abc#DEBUG_FOO", index is 3 and debug is "FOO".
    if (index <= 0) {
      return;
    }
    String debug = stream.getNumber().substring(index + "#DEBUG_".length());
    FlowDebuggerResource res = new FlowDebuggerResource(fiber.getFlow(), LineCollector.valueOf(debug));
    fiber.setFlowTrace(new FlowDebuggerTrace(res));
    res.attachBreakpoint(fiber);
  }

  public static String buildNumber(long id, String debug) {
    String number = Encoding.pesudoBase64(id);
    // The suffix is added only when debug equals the name of a LineCollector constant; otherwise
    // the encoded id is returned alone.
    for (LineCollector c : LineCollector.values()) {
      if (c.name().equals(debug)) {
        number = number + "#DEBUG_" + debug;
        break;
      }
    }
    return number;
  }

  public static void prepareDebugger(DataStream stream) {
    int index = stream.getNumber().lastIndexOf("#DEBUG_");
    if (index <= 0) {
      return;
    }
    AbstractEventModel e = stream.getDataFlow().getEventModel();
    // Only an event model that implements DebuggerAction is notified.
    if ((e instanceof DebuggerAction))
      ((DebuggerAction)e).onAttachBreakpoint();
  }

  public static boolean isDebug(DataStream stream)
  {
    return stream.getNumber().lastIndexOf("#DEBUG_") > 0;
  }
}
