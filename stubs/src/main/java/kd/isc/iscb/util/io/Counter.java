// Replacement for the base platform's Counter: what a data-copy consumer counts; the project only names the type.
package kd.isc.iscb.util.io;

public class Counter {
}
