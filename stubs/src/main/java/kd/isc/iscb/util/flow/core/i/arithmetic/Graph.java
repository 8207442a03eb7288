// Replacement for the base platform's flow graph: which node can be reached from which along the transitions.
package kd.isc.iscb.util.flow.core.i.arithmetic;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Graph {
	private final Map<String, List<String>> successors;

	public Graph(Map<String, List<String>> successors) {
		this.successors = successors;
	}

	/**
	 * True when a path of one or more transitions leads from the first node to the second.
	 */
	public boolean reach(String fromId, String toId) {
		Set<String> seen = new HashSet<String>();
		Deque<String> todo = new ArrayDeque<String>();
		todo.add(fromId);
		while (!todo.isEmpty()) {
			for (String next : successors.getOrDefault(todo.poll(), Collections.<String>emptyList())) {
				if (next.equals(toId)) {
					return true;
				}
				if (seen.add(next)) {
					todo.add(next);
				}
			}
		}
		return false;
	}
}
