/*
 * Holds a work area's pending tasks. StreamTask instances go into a heap and all others onto a
 * stack, while a set tracks membership for size, emptiness and duplicate checks.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.data.Heap;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

class DataTaskQueue {
	/**
	 * push and pop both work at the list head, so the newest non-stream task comes out first.
	 */
	private LinkedList<DataTask> stack = new LinkedList<DataTask>();
	private Heap<StreamTask> heap = new Heap<StreamTask>();
	private Set<DataTask> set = new HashSet<DataTask>();
	private int terminalCount;

	DataTaskQueue(int terminalCount) {
		this.terminalCount = terminalCount;
	}

	boolean isEmpty() {
		return set.isEmpty();
	}

	void clear() {
		stack.clear();
		heap.clear();
		set.clear();

	}

	int size() {
		return set.size();
	}

	/**
	 * A task that is already queued throws UnsupportedOperationException instead of being added
	 * twice.
	 */
	void enqueue(DataTask t) {
		if (set.add(t)) {
			if (t instanceof StreamTask) {
				heap.push((StreamTask) t);
			} else {
				stack.push(t);
			}
		} else {
			String message = String.format(ResManager.loadKDString("任务（%s）被重复入队。", "DataTaskQueue_2", "isc-iscx-platform-core"), t.getClass().getSimpleName() + "/" + t.getId());
			throw new UnsupportedOperationException(message);
		}
	}

	DataTask dequeue() {
		DataTask t = innerDequeue();
		if (t != null) {
			set.remove(t);
		}
		return t;
	}

	/**
	 * With terminalCount 0 the heap is drained before the stack. Any other value, fixed at
	 * construction, drains the stack first.
	 */
	private DataTask innerDequeue() {
		if (terminalCount == 0) {
			if (!heap.isEmpty()) {
				return heap.pop();
			} else if (!stack.isEmpty()) {
				return stack.pop();
			} else {
				return null;
			}
		} else {
			if (!stack.isEmpty()) {
				return stack.pop();
			} else if (!heap.isEmpty()) {
				return heap.pop();
			} else {
				return null;
			}
		}
	}
}
