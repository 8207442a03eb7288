/*
 * Implements the data-flow resource opener by passing the resource id and calling form to
 * ResourceEditorUtil.openResourceEditor2.
 */
package kd.isc.iscx.formplugin.res;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.content.DataFlowResourceOpener;

public class ResourceOpenerForIscb
  implements DataFlowResourceOpener
{
  public void openResourceEditor(long id, AbstractFormPlugin form)
  {
    ResourceEditorUtil.openResourceEditor2(id, form);
  }
}
