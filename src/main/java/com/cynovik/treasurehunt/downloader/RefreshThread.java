/*
 * Calls refresh() on its own thread once at start, then again after each REFRESH_INTERVAL (5000
 * ms) sleep. suspend() parks the loop after its current sleep until resume() or stop() calls
 * notify(). stop() clears blinker, and the loop exits once its thread no longer matches that
 * field.
 */
package com.cynovik.treasurehunt.downloader;

public abstract class RefreshThread implements Runnable {
	private Thread blinker;
	private boolean threadSuspended = false;
	protected long REFRESH_INTERVAL = 5 * 1000;
	
	public void start(){
		blinker = new Thread(this);
		blinker.start();
	}
	public synchronized void stop(){
		blinker = null;
		

		notify();
	}
	public synchronized boolean isRunning(){
		return (blinker != null && !threadSuspended);
	}

	public synchronized void suspend(){
		threadSuspended = true;
		
	}
	
	public synchronized void resume(){
		threadSuspended = false;
		notify();
	}

	@Override public void run(){
		Thread thisThread = Thread.currentThread();
		refresh();
		
		// The loop runs refresh() one last time before it checks blinker again after stopping.
		while (blinker == thisThread) {
			try {
				Thread.sleep(REFRESH_INTERVAL);
				// just suspend thread if nothing
				synchronized (this) {
					while(threadSuspended && blinker == thisThread)
						wait();
				}
			} catch (InterruptedException e) {
				// just empty interrupt
			}
			refresh();
		}
	}
	
	protected abstract void refresh();
}
