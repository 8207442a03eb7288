// Stand-in for the base platform's ListType (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.dt;

public abstract class ListType extends AbstractCollectionDataType {
}
