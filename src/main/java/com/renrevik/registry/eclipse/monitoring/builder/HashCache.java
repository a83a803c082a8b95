package com.renrevik.registry.eclipse.monitoring.builder;

import com.bea.al.common.AlCommonPlugin;
import com.renrevik.registry.eclipse.monitoring.util.MonitoringHelper;
import com.renrevik.util.flashtrax.FlashTrax;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Class used to retrieve/calculate hashes for JAR files/folders (classes) in the local workspace.
 * JARs are often referenced by multiple projects and recalculating hashes for the same JAR is
 * not beneficial, so this cache will store a relationship between the JARs and their hash.
 */
public class HashCache {
    
    /**
     * Keyed by absolute path, so the same JAR reached through different relative paths shares one
     * entry. Each single get and put is synchronized, but the lookup and later put in getHash are
     * separate calls. Two callers may therefore both calculate the same file's hash, and the later
     * put wins.
     */
    protected Map lMap = Collections.synchronizedMap(new HashMap());
    
    /**
     * Retrieves hash for the passed JAR
     * @param pJarFile JAR to retrieve hashes for
     * @param pUseCache Flags whether or not to use the cache when retrieving hashes
     * @return Returns the unique hash for the passed JAR. Returns null if file not found
     */
    public String getHash(File pJarFile, boolean pUseCache) {
        String lHash = null;
        
        CacheEntry lCacheEntry = (CacheEntry)lMap.get(pJarFile.getAbsolutePath());
        // A cached hash is reused only when the file's current lastModified equals the time stored
        // in the entry. Any difference, even an older timestamp, forces recalculation. With
        // pUseCache false, the hash is always recalculated and the entry replaced.
        if (pUseCache && (lCacheEntry != null) &&  (lCacheEntry.getUpdateTime() == pJarFile.lastModified())) {
            // return cached value
            lHash = lCacheEntry.getHash();
        } else {
            try {
                // The time is read before hashing, so a file rewritten meanwhile does not match it
                // and is hashed again on the next lookup.
                long lUpdateTime = pJarFile.lastModified();
                lHash = calculateHash(pJarFile);
                CacheEntry lEntry = new CacheEntry(pJarFile, lHash);
                lEntry.mUpdateTime = lUpdateTime;
                // Only reached after a successful calculation. On failure an existing entry for
                // the path stays in the map unchanged.
                lMap.put(pJarFile.getAbsolutePath(), lEntry);
            } catch (FileNotFoundException ex) {
                // A missing file comes back to the caller as null rather than an exception.
                // calculateHash has already logged it.
                lHash = null;
            }
        }
        
        return lHash;
    }
    
    /**
     * Method that does the actual work of finding the hash of the passed file
     * @param pFile
     * @return Returns the hash of the passed file
     */
    private String calculateHash(File pFile) throws FileNotFoundException {
        try {
            return FlashTrax.getHashFromFile(pFile.getAbsolutePath());
        } catch (FileNotFoundException ex) {
        	MonitoringHelper.log(AlCommonPlugin.getDefault(), IStatus.ERROR, Messages.getString("HashCache.0") + pFile.getName() + Messages.getString("HashCache.1"), ex); //$NON-NLS-1$ //$NON-NLS-2$
            // Rethrown after logging so getHash can tell a missing file apart from a computed
            // hash.
            throw ex;
        }
    }
    
    public class CacheEntry {
        
        protected File mFile = null;
        protected long mUpdateTime = 0L;
        protected String mHash = null;
        
        public CacheEntry(File pFile, String pHash) {
            mFile = pFile;
            // The timestamp is read here; getHash replaces it with the one read before hashing.
            mUpdateTime = pFile.lastModified();
            mHash = pHash;
        }
        
        /**
         * Returns the File that this object is managing
         * @return Returns the File that this object is managing
         */
        public File getFile() {
            return mFile;
        }
        
        /**
         * Returns the hash value of the associated file
         * @return Returns the hash value of the associated file
         */
        public String getHash() {
            return mHash;
        }
        
        /**
         * Returns the timestamp (in milliseconds) of the last modification of the associated file
         * @return Returns the timestamp (in milliseconds) of the last modification of the associated file
         */
        public long getUpdateTime() {
            return mUpdateTime;
        }
    }
}
