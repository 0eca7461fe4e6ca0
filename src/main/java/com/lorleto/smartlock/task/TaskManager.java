/*
 * Holds requests awaiting a reply in one map keyed by command code, with every method synchronized
 * on the manager.
 */
package com.lorleto.smartlock.task;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests waiting for their reply, keyed by command code.
 */
public class TaskManager {
	private final Map<Short, ResponseTask> tasks = new HashMap<Short, ResponseTask>();

	public synchronized void addTask(ResponseTask task) {
		// Only one task per code is kept: adding another with the same code replaces the earlier
		// one.
		tasks.put(task.getCmdCode(), task);
	}

	public synchronized boolean exist(short cmdCode) {
		return tasks.containsKey(cmdCode);
	}

	public synchronized ResponseTask remove(short cmdCode) {
		return tasks.remove(cmdCode);
	}
}
