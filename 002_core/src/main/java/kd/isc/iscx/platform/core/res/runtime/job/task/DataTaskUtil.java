/*
 * Rebuilds a data task from its JSON form and copies the current stream's flow and context into a
 * variable map.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask;

public class DataTaskUtil
{
  public static DataTask fromJson(DataStream stream, Map<String, Object> json)
  {
    // "type" must be the exact class name of StreamTask, FiberTask or BatchTask. Any other value,
    // including a missing entry, throws IllegalArgumentException carrying that value.
    String type = (String)json.get("type");
    if (StreamTask.class.getName().equals(type)) {
      return new StreamTask(stream, json);
    }
    if (FiberTask.class.getName().equals(type)) {
      return new FiberTask(stream, json);
    }
    if (BatchTask.class.getName().equals(type)) {
      return new BatchTask(stream, json);
    }
    throw new IllegalArgumentException(type);
  }

  public static void appendStreamContext(Execution e, Map<String, Object> ctx)
  {
    // The stream is found through the FiberTask registered on the execution's runtime; a null
    // execution leaves ctx unchanged.
    if (e != null) {
      DataStream stream = FiberTask.getCurrentTask(e).getStream();
      appendStreamContext(stream, ctx);
    }
  }

  public static void appendStreamContext(DataStream stream, Map<String, Object> ctx)
  {
    if (stream != null) {
      // A null stream adds nothing.
      ctx.put("$flow", stream.getFiberFlow());
      ctx.put("$stream", stream.getContext());
    }
  }
}
