// Stand-in for the base platform's BinaryString (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.script.data;

public class BinaryString {
}
