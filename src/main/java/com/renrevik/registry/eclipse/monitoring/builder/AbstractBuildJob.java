package com.renrevik.registry.eclipse.monitoring.builder;

import com.bea.al.common.AlCommonPlugin;
import com.renrevik.registry.eclipse.util.RenrevikPluginUtil;
import com.renrevik.registry.openapi.entity.AuthToken;
import com.renrevik.registry.openapi.entity.SFIDAttribute;
import com.renrevik.registry.openapi.entity.SFIDCandidate;
import com.renrevik.registry.openapi.service.v300.RenrevikRegistry;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This is the base class for build jobs that may be put in the queue for the
 * background builder. Subclasses perform. Helper methods for interacting with
 * the build thread by the subclasses.
 */
public abstract class AbstractBuildJob {
	/**
	 * Constructor.
	 */
	public AbstractBuildJob() {

	}

	/**
	 * Performs the work associated with this job.
	 */
	public abstract void perform();

	/**
	 * Creates a new SFIDAttribute with the given name and value. If the value
	 * cannot be set, "eclipse.unknown" is used instead.
	 * 
	 * @param pName
	 *            attribute name
	 * @param pValue
	 *            attribute value
	 * @return SFIDAttribute
	 */
	protected SFIDAttribute createNewSfidAttribute(String pName, String pValue) {
		// The name is always set; only the value can fall back to "eclipse.unknown" when setValue
		// throws.
		SFIDAttribute lSfidAttribute = new SFIDAttribute();
		lSfidAttribute.setName(pName);

		try {
			lSfidAttribute.setValue(pValue);
		} catch (Exception e) {
			lSfidAttribute.setValue("eclipse.unknown");
		}
		return lSfidAttribute;
	}

	/**
	 * This method will break up the list of SFIDCandidate Hashes into chunks
	 * and then call sfidRegisterExtractionBySFIDCandidatesLite on each chunk
	 * with a rest interval between calls. The rest interval equals the duration
	 * of the preceding call, capped at mMaxSleepTime.
	 * 
	 * @param lRegistry
	 * @param lAuthToken
	 * @param lRenrevikProjectId
	 * @param pListHashes
	 * @throws RemoteException
	 */
	protected void sfidRegisterExtractionBySFIDCandidatesByChunks(RenrevikRegistry lRegistry,
			AuthToken lAuthToken, long lRenrevikProjectId, List pListHashes) throws RemoteException {
		Iterator lIterator = pListHashes.iterator();
		List lListChunk = null;
		int i = 0;

		long lStartTimeOfAllChunks = 0;
		long lStartTime = 0;
		long lEndTime = 0;
		long lSleepTime = 0;
		int lMaxNumberOfChunks = 0;
		int lChunkIter = 0;

		// Rounds up: 45 hashes with a chunk length of 20 give 2 + 1 = 3 chunks. This count is used
		// only in trace messages.
		lMaxNumberOfChunks = pListHashes.size() / mChunkLength;
		if (pListHashes.size() % mChunkLength != 0) {
			lMaxNumberOfChunks++;
		}

		lStartTimeOfAllChunks = System.currentTimeMillis();
		RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "chunk", "   Max chunk size[" + mChunkLength
				+ "] Chunking [" + pListHashes.size() + "] hashes");

		while (lIterator.hasNext()) {
			// Every mChunkLength items the filled chunk is sent before a new one starts. On the
			// first item there is no chunk yet, so one is only created.
			if (i % mChunkLength == 0) {
				if (lListChunk != null && lListChunk.size() > 0) {
					lStartTime = System.currentTimeMillis();
					RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "chunk", "      Sending chunk ["
							+ ++lChunkIter + "] of [" + lMaxNumberOfChunks + "]");

					// A RemoteException stops the remaining chunks; chunks already sent stay
					// registered.
					lRegistry.sfidRegisterExtractionBySFIDCandidatesLite(lAuthToken, lRenrevikProjectId,
							(SFIDCandidate[]) lListChunk.toArray(new SFIDCandidate[0]));

					lEndTime = System.currentTimeMillis();
					// The rest equals the call's duration, capped at mMaxSleepTime: a 3 s call
					// rests 3 s, a 5 min call rests 2 min.
					if (lEndTime - lStartTime < mMaxSleepTime) {
						lSleepTime = lEndTime - lStartTime;
					} else {
						lSleepTime = mMaxSleepTime;
					}

					try {
						RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "chunk", "      Sleeping for ["
								+ lSleepTime + "] milliseconds");
						// An interrupt only cuts the rest short; sending continues.
						Thread.sleep(lSleepTime);
					} catch (InterruptedException ie) {
						// nothing to do
					}

				}
				lListChunk = new LinkedList();
			}
			lListChunk.add(lIterator.next());
			i++;
		} // while

		// Sends the last, possibly partial chunk. With an empty input list nothing is sent.
		if (lListChunk != null && lListChunk.size() > 0) {
			lStartTime = System.currentTimeMillis();
			RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "chunk", "      Sending chunk [" + ++lChunkIter
					+ "] of [" + lMaxNumberOfChunks + "]");

			lRegistry.sfidRegisterExtractionBySFIDCandidatesLite(lAuthToken, lRenrevikProjectId,
					(SFIDCandidate[]) lListChunk.toArray(new SFIDCandidate[0]));

			lEndTime = System.currentTimeMillis();
			if (lEndTime - lStartTime < mMaxSleepTime) {
				lSleepTime = lEndTime - lStartTime;
			} else {
				lSleepTime = mMaxSleepTime;
			}

			try {
				RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "chunk", "      Sleeping for [" + lSleepTime
						+ "] milliseconds");
				Thread.sleep(lSleepTime);
			} catch (InterruptedException ie) {
				// nothing to do
			}
		}

		RenrevikPluginUtil.trace(AlCommonPlugin.getDefault(), "chunk", "   Total time to send ["
				+ pListHashes.size() + "] hashes [" + new Long(lEndTime - lStartTimeOfAllChunks)
				+ "] milliseconds");
	}

	/**
	 * Must stay above zero; zero would divide by zero when counting chunks.
	 */
	private int mChunkLength = 20;
	private long mMaxSleepTime = 2 * 60 * 1000; // 2 minutes

}
