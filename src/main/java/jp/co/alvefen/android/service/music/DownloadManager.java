package jp.co.alvefen.android.service.music;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Worker that starts ContentDownloadThreads one at a time from a FIFO queue of content IDs; a
 * running task stays in tasks until onDownloadFinished.
 */
public final class DownloadManager extends Thread implements DownloadListener {

	private Context context = null;
	private boolean running = true;
	private Object queueLock = new Object();
	private ArrayList queue = null;
	private Object taskLock = new Object();
	@SuppressWarnings("rawtypes")
	private HashMap tasks = null;

	public DownloadManager(Context context) {
		this.context = context;
		queue = new ArrayList<String>();
		tasks = new HashMap();
	}

	/**
	 * Callers must check the queue is non-empty first, because remove(0) throws on an empty list.
	 */
	private synchronized String dequeue() {
		String id = null;

		synchronized (queueLock) {
			// extract earliest content id in this queue
			id = (String) queue.remove(0);
		}

		return id;
	}

	/**
	 * This method doesn't wait for all threads to be stopped.
	 */
	public final synchronized void shutdown() {
		// Wakes run() so it sees running is false; downloads already started keep going.
		running = false;
		notify();
	}

	public final synchronized void enqueue(String contentId) {
		synchronized (queueLock) {
			queue.add(contentId);
		}
		// Wakes run() so it can start the new item.
		notify();
	}

	/**
	 * True while the ID is waiting or downloading.
	 */
	public final synchronized boolean isQueued(String contentId) {
		boolean queued = true;

		synchronized (queueLock) {
			if ((tasks.get(contentId) == null) && (queue.indexOf(contentId) == -1)) {
				queued = false;
			}
		}

		return queued;
	}

	/**
	 * ダウンロードが終わったタスクを外し、待機中のスレッドを起こす
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final synchronized void onDownloadFinished(String contentId) {
		synchronized (taskLock) {
			tasks.remove(contentId);
		}
		// Wakes run() so it can start the next queued item.
		notify();
	}

	@Override
	public final synchronized void run() {
		while (running) {
			// Only one download runs at a time: a new one starts only when tasks is empty.
			if ((queue.size() != 0) && (tasks.size() <= 0)) {
				String contentId = dequeue();
				if (contentId != null) {
					ContentDownloadThread t = new ContentDownloadThread(context, contentId, this);
					synchronized (taskLock) {
						tasks.put(contentId, t);
					}
					t.start();
				}
			} else {
				try {
					// wait() releases this object's monitor so that enqueue, shutdown and
					// onDownloadFinished can enter.
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
