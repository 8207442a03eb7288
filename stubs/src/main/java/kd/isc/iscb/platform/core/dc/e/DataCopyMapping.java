// Replacement for the base platform's DataCopyMapping: the errors of mapping one record's fields.
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopyMapping {
	/**
	 * Nothing when there are no errors; one error is thrown as it is; several are thrown as one,
	 * their messages a line each and the first as the cause.
	 */
	public static void handleErrors(List<IscBizException> errors) {
		if (errors.isEmpty()) {
			return;
		}
		if (errors.size() == 1) {
			throw errors.get(0);
		}
		StringBuilder message = new StringBuilder();
		for (IscBizException e : errors) {
			message.append(message.length() == 0 ? "" : "\n").append(e.getMessage());
		}
		throw new IscBizException(message.toString(), errors.get(0));
	}

	/**
	 * The error of converting a value of a mapping (target assembler, source evaluator), returned
	 * to be kept or thrown by the caller.
	 */
	public static Object wrapException(Object assembler, Object evaluator, Object value, Exception error) {
		return new IscBizException(String.format("Failed to convert the value (%1$s) of %2$s -> %3$s: %4$s", value, evaluator, assembler,
				StringUtil.getCascadeMessage(error)), error);
	}
}
