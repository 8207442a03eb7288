// Replacement for the base platform's accessor of script names: an entry of a compile context that is a setting, not a variable.
package kd.isc.iscb.util.script.core;

public abstract class Identifier {
}
