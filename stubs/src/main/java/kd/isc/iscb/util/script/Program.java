// Replacement for the base platform's compiled script program: the source, turned into JavaScript and compiled once by Nashorn.
package kd.isc.iscb.util.script;

import java.util.List;

import javax.script.CompiledScript;

import org.openjdk.nashorn.api.tree.CompilationUnitTree;
import org.openjdk.nashorn.api.tree.ExpressionStatementTree;
import org.openjdk.nashorn.api.tree.ExpressionTree;
import org.openjdk.nashorn.api.tree.ParenthesizedTree;
import org.openjdk.nashorn.api.tree.Parser;
import org.openjdk.nashorn.api.tree.Tree;

public class Program {
	private final String source;

	private final String javaScript;

	private final CompiledScript compiled;

	Program(String source) {
		this.source = source == null ? "" : source;
		this.javaScript = Engine.translate(this.source);
		this.compiled = Engine.compile(javaScript);
	}

	CompiledScript getCompiled() {
		return compiled;
	}

	String getSource() {
		return source;
	}

	/**
	 * Whether the program is one condition: a comparison, a logical operation, a negation or a
	 * boolean literal, such as "Math.abs(delta) < 0.5".
	 */
	public boolean isPredicate() {
		CompilationUnitTree unit = Parser.create("--language=es6").parse("<script>", javaScript, null);
		List<? extends Tree> statements = unit == null ? List.of() : unit.getSourceElements();
		if (statements.size() != 1 || !(statements.get(0) instanceof ExpressionStatementTree)) {
			return false;
		}
		ExpressionTree e = ((ExpressionStatementTree) statements.get(0)).getExpression();
		while (e instanceof ParenthesizedTree) {
			e = ((ParenthesizedTree) e).getExpression();
		}
		switch (e.getKind()) {
		case EQUAL_TO:
		case NOT_EQUAL_TO:
		case STRICT_EQUAL_TO:
		case STRICT_NOT_EQUAL_TO:
		case LESS_THAN:
		case LESS_THAN_EQUAL:
		case GREATER_THAN:
		case GREATER_THAN_EQUAL:
		case CONDITIONAL_AND:
		case CONDITIONAL_OR:
		case LOGICAL_COMPLEMENT:
		case INSTANCE_OF:
		case IN:
		case BOOLEAN_LITERAL:
			return true;
		default:
			return false;
		}
	}

	@Override
	public String toString() {
		return source;
	}
}
