// Stand-in for the base platform's AbstractCollectionDataType (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.dt;

public abstract class AbstractCollectionDataType implements CollectionDataType {
}
