// Replacement for the base platform's EncodeFunction: the script function encode(value[, charset]), the value's text (or bytes) in Base64.
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.nio.charset.Charset;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class EncodeFunction implements NativeFunction {
	public EncodeFunction() {
	}

	@Override
	public String name() {
		return "encode";
	}

	/**
	 * Text is encoded in the charset given (UTF-8 by default); null stays null.
	 */
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object value = args[0];
		if (value == null) {
			return null;
		}
		Charset charset = args.length > 1 && args[1] != null ? Charset.forName(D.s(args[1])) : D.UTF_8;
		byte[] bytes = value instanceof byte[] ? (byte[]) value : D.s(value).getBytes(charset);
		return Base64.getEncoder().encodeToString(bytes);
	}
}
