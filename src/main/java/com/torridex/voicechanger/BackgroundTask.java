package com.torridex.voicechanger;

import android.os.Handler;

/**
 * state: 0 idle, 1 running, 2 stop requested. TaskThread returns it to 0 when runTask ends.
 */
public abstract class BackgroundTask 
{
	protected Object lock;

	protected volatile int state = 0;
	protected Thread thread;
	protected Handler handler;
	protected Runnable finishRunnable;
	
	/**
	 * Handler() binds to the calling thread's looper, so onFinish runs on the thread that built
	 * the task.
	 */
	public BackgroundTask() 
	{
		this.lock = new Object();
		this.state = 0;
		this.thread = null;
		this.handler = new Handler();
		this.finishRunnable = new TaskFinishRunnable(this);
	}

	/**
	 * Restarting a running task blocks in stop() until the old thread ends. state is 1 before the
	 * thread runs, so a task that ends at once still leaves 0; if thread.start() throws, it is 0.
	 */
	public void start() 
	{
		if (state==1)
			stop();
		
		state = 0;
		onPrepare();
		
		thread = new TaskThread(this);
		
		try 
		{	
			state = 1;
			thread.start();
		} 
		catch (Exception e) 
		{
			state = 0;
		}
	}

	public void stop() 
	{
		synchronized (lock) 
		{

			if (state == 0) {
				return;
			}
			// try to remove the Runnable from the hadnler's message queue
			// in case we are in the interval between the thread finish and the runnable execute;
			handler.removeCallbacks(finishRunnable);
			// wait for the task's safe finish
			try {
				state = 2;
				while (state == 2) {
					lock.wait();
					// using while in case of "spurious wakeups" as described in javadoc
				}
			} catch (Exception e) {
			}
			state = 0;
			thread = null;
		}
	}

	protected void onPrepare() {

	}
	
	protected abstract void runTask();

	protected void onFinish() {

	}

}
