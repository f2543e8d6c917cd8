/*
 * Worker thread that runs a BackgroundTask's runTask and ignores its exceptions. Then, under the
 * task lock, it either wakes a waiting stop() or posts the finish runnable.
 */
package com.torridex.voicechanger;

class TaskThread extends Thread
{
	final BackgroundTask task;
	
	TaskThread(BackgroundTask bt) 
	{
		task = bt;
	}

	@Override
	public void run() 
	{

		try 
		{

			task.runTask();
		} 
		catch (Exception e) 
		{
			
		}

		synchronized (task.lock) 
		{

			try 
			{

				if (task.state == 2) 
				{ 
					// the caller want to stop the task
					task.state = 0;
					task.lock.notify();
				} 
				else {
					task.state = 0;
					task.handler.post(task.finishRunnable); // finished
				}
			} catch (Exception e) {

			}
		}

	}
}
