// Stand-in for the host platform's MultiLangEnumBridge (signatures only until its issue gives it behaviour).
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
	public MultiLangEnumBridge(String text, String text2, String text3) {
		throw new UnsupportedOperationException();
	}

	public String loadKDString() {
		throw new UnsupportedOperationException();
	}
}
