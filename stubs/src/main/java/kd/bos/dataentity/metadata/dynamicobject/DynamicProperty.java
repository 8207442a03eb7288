// Stand-in for the host platform's DynamicProperty (signatures only until its issue gives it behaviour).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
}
