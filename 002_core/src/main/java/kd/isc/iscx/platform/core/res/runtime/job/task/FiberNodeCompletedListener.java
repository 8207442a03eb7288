/*
 * Flow listener that adds one to the stream's completed counter for the node whose execution fired
 * it; L is its only instance.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class FiberNodeCompletedListener
  implements Listener
{
  public static final Listener L = new FiberNodeCompletedListener();

  private FiberNodeCompletedListener()
  {
  }

  public void execute(Execution e)
  {
    FiberTask.incCompletedCount(e);
  }
}
