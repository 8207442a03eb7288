// Stand-in for the base platform's Storer (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.core;

public class Storer {
}
