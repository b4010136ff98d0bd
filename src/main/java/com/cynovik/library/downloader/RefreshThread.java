/*
 * Calls refresh() on a background thread, once at start and then after each REFRESH_INTERVAL
 * milliseconds (5000 by default). suspend makes the loop wait after its sleep until resume or stop
 * notifies it. stop clears the thread reference the loop compares against, so the loop ends after
 * at most one more refresh.
 */
package com.cynovik.library.downloader;

public abstract class RefreshThread implements Runnable {
	private Thread blinker;

	protected long REFRESH_INTERVAL = 5000;

	private boolean threadSuspended = false;

	public void start() {
		blinker = new Thread(this);
		blinker.start();
	}

	public synchronized void stop() {
		blinker = null;
		notify();
	}

	public synchronized boolean isRunning() {
		return blinker == null ? false : !threadSuspended;
	}

	public synchronized void suspend() {
		threadSuspended = true;
	}

	public synchronized void resume() {
		threadSuspended = false;
		notify();
	}

	public void run() {
		Thread thisThread = Thread.currentThread();
		refresh();
		while (blinker == thisThread) {
			try {
				Thread.sleep(REFRESH_INTERVAL);
				synchronized (this) {
					while (threadSuspended && blinker == thisThread) {
						wait();
					}
				}
			} catch (InterruptedException e) {
			}
			// After stop wakes a sleeping or suspended loop, this call still runs once before the
			// while check ends the loop.
			refresh();
		}
	}

	protected abstract void refresh();
}
