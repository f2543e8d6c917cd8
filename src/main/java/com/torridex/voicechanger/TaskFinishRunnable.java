/*
 * TaskThread posts this to the task's handler; it clears the thread reference and then calls
 * onFinish.
 */
package com.torridex.voicechanger;

class TaskFinishRunnable implements Runnable 
{

	final BackgroundTask task;

	TaskFinishRunnable(BackgroundTask bt) 
	{
		task = bt;
	}

	@Override
	public void run() 
	{
		task.thread = null;
		task.onFinish();
	}
}
