// Replacement for the base platform's DecodeFunction: the script function decode(text[, charset]), the text that encode gave Base64 for.
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.nio.charset.Charset;
import java.util.Base64;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class DecodeFunction implements NativeFunction {
	public DecodeFunction() {
	}

	@Override
	public String name() {
		return "decode";
	}

	/**
	 * The bytes are read as text in the charset given (UTF-8 by default); null stays null.
	 */
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String text = D.s(args[0]);
		if (text == null) {
			return null;
		}
		Charset charset = args.length > 1 && args[1] != null ? Charset.forName(D.s(args[1])) : D.UTF_8;
		return new String(Base64.getDecoder().decode(text.trim()), charset);
	}
}
