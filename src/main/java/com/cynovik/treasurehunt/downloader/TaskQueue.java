/*
 * Runs queued tasks first in, first out, on a RefreshThread loop. Each refresh runs the head task
 * and then removes it, unless mRepeatRun is set, in which case it runs again every interval and
 * holds back the tasks behind it. An empty queue suspends the thread until addTask() resumes it.
 */
package com.cynovik.treasurehunt.downloader;

import java.util.LinkedList;

public class TaskQueue extends RefreshThread{
	private final LinkedList<QueuedTask> mTasks = new LinkedList<QueuedTask>();

	@Override 
	protected void refresh() {
		if (mTasks.isEmpty()) {
			// just empty queue thread
			suspend();
			// a task added between the check and suspend() has resumed too early
			if (!isEmpty()) resume();
		}else{
			QueuedTask task;
			synchronized (mTasks) {
				task = mTasks.peek();
			}

			task.run();
			
			if(!task.mRepeatRun){
				synchronized (mTasks) {
					mTasks.poll();
				}
			}
		}
	}
	
	public void addTask(QueuedTask task){
		synchronized (mTasks) {
			mTasks.offer(task);
		}
		resume();
	}
	
	public boolean isEmpty(){
		synchronized (mTasks) {
			return mTasks.isEmpty();
		}
	}
	
	public static abstract class QueuedTask implements Runnable{
		protected boolean mRepeatRun = false;
	}
}
