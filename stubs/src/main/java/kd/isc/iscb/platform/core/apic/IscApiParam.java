// Stand-in for the base platform's IscApiParam (signatures only until its issue gives it behaviour).
package kd.isc.iscb.platform.core.apic;

import java.util.List;

public class IscApiParam {
	public IscApiParam(List<IscApiParam.Field> list) {
		throw new UnsupportedOperationException();
	}

	public static class Field {
		public Field(String text, String text2, String text3, boolean flag, boolean flag2, Object value) {
			throw new UnsupportedOperationException();
		}

		public String getName() {
			throw new UnsupportedOperationException();
		}

		public Object narrow(Object value) {
			throw new UnsupportedOperationException();
		}
	}
}
