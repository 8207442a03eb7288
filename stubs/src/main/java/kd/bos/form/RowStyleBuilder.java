// Stand-in for the host platform's RowStyleBuilder: a row style that is handed to the view's client proxy.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class RowStyleBuilder {
	private final Map<String, Object> style = new HashMap<>();

	public RowStyleBuilder setRows(int[] rows) {
		style.put("rows", rows);
		return this;
	}

	public RowStyleBuilder setBackColor(String color) {
		style.put("backColor", color);
		return this;
	}

	public RowStyleBuilder buildStyle() {
		return this;
	}

	public RowStyleBuilder build() {
		return this;
	}

	public void invokeControlMethod(IClientViewProxy proxy, String key) {
		proxy.invokeControlMethod(key, "setRowStyle", style);
	}
}
