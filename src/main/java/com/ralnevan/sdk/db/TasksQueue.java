package com.ralnevan.sdk.db;

import com.ralnevan.sdk.queue.Task;

/**
 * Queue ordered by row id; the head is the lowest _id.
 */
public interface TasksQueue {
	
	/**
	 * Adds a new tuple with the passed parameters.
	 * 
	 * @param task - Task identifier.
	 * @param parameters - Extra data stored with the task.
	 */
	void offer(String task, String parameters);

	/**
	 * Removes the first tuple and returns it. 
	 * 
	 * @return the first (head) element if the queue is
	 *         non-empty; <tt>null</tt> if this queue is empty
	 */
	Task poll();

	/**
	 * Returns but does not remove the first element of this queue, or returns
	 * <tt>null</tt> if queue is empty.
	 * 
	 * @return the first (head) element if the queue is
	 *         non-empty; <tt>null</tt> if this queue is empty
	 */
    Task peek();
	
	/**
	 * Removes the first (head) element of the queue.
	 */
	void remove();
	
	/**
	 * Return the number of elements of the queue.
	 * 
	 * @return the number of element in the queue.
	 */
	int elementCount();

	/**
	 * Removes every element of the queue.
	 */
	void removeAll();
}
