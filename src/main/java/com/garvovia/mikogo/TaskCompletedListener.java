/*
 * Callback that a task invokes with itself, on the thread that ran it, when its run finishes.
 */
package com.garvovia.mikogo;

public interface TaskCompletedListener
{
	public void taskCompleted(BaseTask task);
}
