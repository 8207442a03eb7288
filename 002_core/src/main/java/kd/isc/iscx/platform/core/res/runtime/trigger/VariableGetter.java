/*
 * Turns an expression string into an evaluator over a data map. Text starting with "#{" is marked
 * dynamic: its first two characters and its last one are cut off, so "#{a.b}" becomes "a.b", and
 * that is passed as the factory's first argument. Other text goes in as the second argument.
 */
package kd.isc.iscx.platform.core.res.runtime.trigger;

import java.util.Map;

import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorX;
import kd.isc.iscx.platform.core.res.meta.map.f.EvaluatorXFactory;

public class VariableGetter {
	private EvaluatorX evaluatorX;

	private boolean isDynamic;

	public VariableGetter(String expr) {
		if (expr != null) {
			if (expr.startsWith("#{")) {
				isDynamic = true;
				evaluatorX = EvaluatorXFactory.get(expr.substring(2, expr.length() - 1), null, null);
			} else {
				evaluatorX = EvaluatorXFactory.get(null, expr, null);
			}
		} else {
			evaluatorX = NULL;
		}
	}

	public boolean isDynamic() {
		return isDynamic;
	}

	public Object eval(Map<String, Object> data) {
		return evaluatorX.eval(data);
	}

	/**
	 * Shared evaluator used when the expression is null: it returns null for any data, reports
	 * runOnSource as true and prints as an empty string.
	 */
	private static final EvaluatorX NULL = new EvaluatorX() {
		@Override
		public Object eval(Map<String, Object> data) {
			return null;
		}

		@Override
		public boolean runOnSource() {
			return true;
		}

		public String toString() {
			return "";
		}
	};

}
