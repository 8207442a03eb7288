// Stand-in for the base platform's Table (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.db;

public class Table extends Schema {
}
