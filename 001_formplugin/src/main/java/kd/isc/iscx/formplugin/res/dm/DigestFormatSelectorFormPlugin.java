/*
 * Declares a form plugin that inherits everything from AbstractFormPlugin and overrides nothing.
 */
package kd.isc.iscx.formplugin.res.dm;

import kd.bos.form.plugin.AbstractFormPlugin;

public class DigestFormatSelectorFormPlugin extends AbstractFormPlugin {
}
