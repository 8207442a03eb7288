// Stand-in for the base platform's Format (signatures only until its issue gives it behaviour).
package kd.isc.iscb.util.format;

import java.util.HashMap;
import java.util.Map;

public class Format {
	public String getFormat() {
		throw new UnsupportedOperationException();
	}

	public static Format parse(String text, HashMap<Object,Object> hashMap) {
		throw new UnsupportedOperationException();
	}

	public String translate(Map<String,Object> map) {
		throw new UnsupportedOperationException();
	}
}
