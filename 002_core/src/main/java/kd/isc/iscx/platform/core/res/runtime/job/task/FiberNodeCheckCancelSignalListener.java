/*
 * Flow listener that ignores the execution it receives and runs the cancel-signal check each time
 * it is invoked; L is its only instance.
 */
package kd.isc.iscx.platform.core.res.runtime.job.task;

import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class FiberNodeCheckCancelSignalListener
  implements Listener
{
  public static final Listener L = new FiberNodeCheckCancelSignalListener();

  private FiberNodeCheckCancelSignalListener()
  {
  }

  public void execute(Execution e)
  {
    SignalManager.checkCancelSignal();
  }
}
