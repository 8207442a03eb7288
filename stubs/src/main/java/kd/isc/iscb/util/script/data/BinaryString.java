// Replacement for the base platform's binary string value of the script language; nothing here makes one.
package kd.isc.iscb.util.script.data;

public class BinaryString {
}
