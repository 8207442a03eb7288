// Stand-in for the base platform's Counter (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.io;

public class Counter {
}
