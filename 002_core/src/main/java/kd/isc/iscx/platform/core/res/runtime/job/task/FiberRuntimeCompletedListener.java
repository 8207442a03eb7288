/*
 * Flow listener that finds the fiber task owning the execution's runtime and adds one to its
 * stream's overall completed counter; L is its only instance.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class FiberRuntimeCompletedListener
  implements Listener
{
  public static final Listener L = new FiberRuntimeCompletedListener();

  private FiberRuntimeCompletedListener()
  {
  }

  public void execute(Execution e)
  {
    FiberTask task = FiberTask.getCurrentTask(e.getRuntime());
    task.getStream().getCounter().incCompletedCount();
  }
}
