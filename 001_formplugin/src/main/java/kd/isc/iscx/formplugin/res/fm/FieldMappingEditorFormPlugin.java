/*
 * Reuses its parent field-mapping editor plugin unchanged and adds no members of its own.
 */
package kd.isc.iscx.formplugin.res.fm;

public class FieldMappingEditorFormPlugin extends TransferFieldFormPlugin {
}
