package com.renrevik.registry.eclipse.monitoring.builder;

/**
 * This class is an exception that may be thrown by the classes that perform
 * processing on the background thread.
 */
public class BuildJobException extends RuntimeException {

	/**
	 * A flag that may be set from the perform() method of extending classes to
	 * indicate whether all other jobs in the BackgroundBuilder thread's queue
	 * should be cancelled.
	 */
	protected boolean mCancelOtherJobs = false;

	/**
	 * Default constructor.
	 */
	public BuildJobException() {
		super();
	}

	/**
	 * Constructor.
	 */
	public BuildJobException(boolean pCancelOtherJobs) {
		// Passing true makes the background thread clear every queued job when this exception
		// escapes perform(); the default constructor leaves the flag false.
		super();

		mCancelOtherJobs = pCancelOtherJobs;
	}

	/**
	 * Gets the mCancelOtherJobs value.
	 * 
	 * @return Returns the mCancelOtherJobs.
	 */
	public boolean getCancelOtherJobs() {
		return mCancelOtherJobs;
	}

}
