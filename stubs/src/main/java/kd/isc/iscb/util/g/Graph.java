// Replacement for the base platform's Graph: a directed graph with a topological sort.
package kd.isc.iscb.util.g;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Graph<T> {
	private final Map<T, Object> vertices = new LinkedHashMap<T, Object>();
	private final Map<T, List<T>> edges = new LinkedHashMap<T, List<T>>();

	public Graph() {
	}

	public void appendVertex(T vertex, Object data) {
		vertices.put(vertex, data);
		edges.computeIfAbsent(vertex, k -> new ArrayList<T>());
	}

	/**
	 * An end that was not appended as a vertex is added without data.
	 */
	public void appendEdge(T from, T to, Object data) {
		if (!vertices.containsKey(from)) {
			appendVertex(from, null);
		}
		if (!vertices.containsKey(to)) {
			appendVertex(to, null);
		}
		edges.get(from).add(to);
	}

	/**
	 * Each vertex comes after every vertex with an edge to it. Vertices on a cycle, and those
	 * reached only through one, are left out, so the list is shorter than the graph then.
	 */
	public List<T> topSort() {
		Map<T, Integer> inDegree = new LinkedHashMap<T, Integer>();
		for (T v : vertices.keySet()) {
			inDegree.put(v, 0);
		}
		for (List<T> targets : edges.values()) {
			for (T t : targets) {
				inDegree.merge(t, 1, Integer::sum);
			}
		}
		Deque<T> ready = new ArrayDeque<T>();
		for (Map.Entry<T, Integer> e : inDegree.entrySet()) {
			if (e.getValue() == 0) {
				ready.add(e.getKey());
			}
		}
		List<T> sorted = new ArrayList<T>(vertices.size());
		while (!ready.isEmpty()) {
			T v = ready.poll();
			sorted.add(v);
			for (T t : edges.get(v)) {
				if (inDegree.merge(t, -1, Integer::sum) == 0) {
					ready.add(t);
				}
			}
		}
		return sorted;
	}
}
