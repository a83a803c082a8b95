package com.renrevik.registry.eclipse.monitoring.builder;

import com.bea.al.common.AlCommonPlugin;
import com.bea.al.common.views.aler.preferences.AlerPreferences;
import com.renrevik.registry.eclipse.util.RenrevikPluginUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class runs in the background waiting to do BuildJobs. The builder itself
 * is constructed using the factory method getInstance(). This will return a
 * builder that is either: a) already running and in the middle of the list of
 * tasks, or b) has not been constructed yet and will create the thread and
 * return that. Clients may add BuildJobs to the list used by the thread by
 * calling processProject(). It is also possible to query how large the build
 * list is, testing if we are currently build, and terminating the thread.
 */
public class BackgroundBuilder implements IBackgroundBuilder {
	/**
	 * The singleton instance of this class.
	 */
	protected static BackgroundBuilder sInstance = null;

	/**
	 * A list of build jobs to process.
	 */
	protected List mBuildQueue = Collections.synchronizedList(new ArrayList());
	/**
	 * The thread used to do the build.
	 */
	protected BackgroundBuildThread mBuildThread = null;
	/**
	 * The hash cache used by the builder.
	 */
	protected HashCache mHashCache = null;
	/**
	 * A flag indicating whether we're currently building or not.
	 */
	protected boolean mBuilding = false;

	/**
	 * Creates the new instance using a factory method.
	 * 
	 * @return BackgroundBuilder the builder object
	 */
	public static synchronized IBackgroundBuilder getInstance() {

		// A new builder, with a new queue, cache and thread, replaces one whose thread has ended.
		// When the thread exits it also sets sInstance to null.
		if (sInstance == null || sInstance.mBuildThread.isAlive() == false) {
			sInstance = new BackgroundBuilder();
		}

		return sInstance;
	}

	/**
	 * Protected constructor, initializes and starts the thread.
	 */
	protected BackgroundBuilder() {
		RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "job", "Creating new Background builder.");

		mHashCache = createHashCache();

		mBuildThread = new BackgroundBuildThread(mBuildQueue);

		// Set the name, priority and start.
		mBuildThread.setName("Renrevik BackgroundBuildThread");
		// Minimum priority keeps background jobs from competing with the workbench.
		mBuildThread.setPriority(Thread.MIN_PRIORITY);
		mBuildThread.start();

	}

	/**
	 * Takes into account various conditions and performs the job if all is
	 * appropriate.
	 */
	public void processProject(AbstractBuildJob pBuildJob) {
		// While usage detection is off, jobs are dropped, not queued for later.
		if (AlerPreferences.get().isUsageDetectionEnabled() == false) {
			// Usage detection is currently disabled so don't process anything.
			return;
		}

		// Jobs go in at the head and the thread takes them from the tail, so they run in arrival
		// order. A builder whose thread has left its loop passes the job to the one replacing it.
		synchronized (BackgroundBuilder.class) {
			BackgroundBuilder lBuilder = sInstance == this ? this : (BackgroundBuilder) getInstance();
			lBuilder.mBuildQueue.add(0, pBuildJob);
		}
	}

	/**
	 * Creates the HashCache.
	 */
	protected HashCache createHashCache() {
		return new HashCache();
	}

	/**
	 * The thread that performs the queued build jobs.
	 */
	public class BackgroundBuildThread extends Thread {
		/**
		 * Queue contains a list of BuildJobs to perform.
		 */
		private List mQueue = null;

		/**
		 * Flag used to terminate the thread.
		 */
		private volatile boolean mTerminate = false;

		/**
		 * Constructor.
		 * 
		 * @param pQueue
		 *            Queue of build jobs to perform.
		 */
		public BackgroundBuildThread(List pQueue) {
			super();
			mQueue = pQueue;
		}

		/**
		 * Run method, which loops over the mQueue execution while it's non
		 * empty.
		 * 
		 * @see java.lang.Thread#run()
		 */
		public void run() {
			try {
				RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "job", "Background builder running.");

				// The thread ends once terminate is set or usage detection is turned off; the next
				// getInstance then starts a new one.
				while (!mTerminate && AlerPreferences.get().isUsageDetectionEnabled() == true) {
					while (mQueue.size() > 0 && !mTerminate) {
						RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "job", "Processing background job ["
								+ mQueue.size() + "]");

						AbstractBuildJob lJob = null;
						// A synchronizedList locks on itself, so this block holds the same lock
						// that add uses.
						synchronized (mQueue) {
							lJob = (AbstractBuildJob) mQueue.remove(mQueue.size() - 1);
						}

						mBuilding = true;

						try {
							lJob.perform();
						} catch (BuildJobException bje) {
							// Only BuildJobException is caught here; any other runtime exception
							// ends the thread through the finally block.
							if (bje.getCancelOtherJobs()) {
								synchronized (mQueue) {
									mQueue.clear();
								}
							}
						}

						mBuilding = false;
					}

					RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "job", "Background queue empty.");
					RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "job",
							"Background builder sleeping for 5000 msecs.");

					try {
						// When the queue is empty it is polled every 5 seconds, so a new job may
						// wait up to that long.
						sleep(5000);
					} catch (Exception je) {
					}
				}
			} finally {
				// Runs however the loop ends, so the next getInstance builds a fresh builder. Under
				// getInstance's lock, jobs still queued here (added while the thread was leaving, or
				// left by a job that threw) go on to that builder, unless this one was shut down or
				// usage detection is off.
				synchronized (BackgroundBuilder.class) {
					sInstance = null;
					if (!mTerminate && !mQueue.isEmpty() && AlerPreferences.get().isUsageDetectionEnabled())
						((BackgroundBuilder) getInstance()).mBuildQueue.addAll(mQueue);
				}
				mBuilding = false;
			}

			RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "job", "Background builder exiting.");
		}

		/**
		 * Allow users to set / unset the mTerminate flag.
		 * 
		 * @param terminate
		 *            new terminate flag.
		 */
		public void setTerminate(boolean terminate) {
			mTerminate = terminate;
		}

	}

	/**
	 * @return mBuildQueue Returns the mBuildQueue.
	 */
	public List getBuildQueue() {
		return mBuildQueue;
	}

	/**
	 * @return mBuildThread Returns the mBuildThread.
	 */
	public Thread getBuildThread() {
		return mBuildThread;
	}

	/**
	 * @return mHashCache Returns the mHashCache.
	 */
	public HashCache getHashCache() {
		return mHashCache;
	}

	/**
	 * @return mBuilding Returns whether we are currently building or not.
	 */
	public boolean isBuilding() {
		return mBuilding;
	}

	/**
	 * @return Returns whether the build thread is still alive.
	 */
	public boolean isMonitoring() {
		return mBuildThread.isAlive();
	}

	/**
	 * Sets the termination flag, this requests the thread to terminate, but
	 * this will not happen until it next tests the variable. So we wait for
	 * completion.
	 */
	public void shutdown() {
		// Blocks until the current job and any 5 second sleep finish. Must not be called on the
		// build thread, because a thread that joins itself never returns.
		mBuildThread.setTerminate(true);

		try {
			mBuildThread.join();
		} catch (Exception je) {
			RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "job", je.toString());
		}
	}

}
