package com.renrevik.registry.eclipse.util;

import com.renrevik.zip.FileZipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;

public class RenrevikManager {


    public static final String ASSET_DETAIL_PROPERTY = "cmee.assettab.asset-detail-page";
    

	
	/**
	 * Creates an archive containing files from a hashmap contained specified locations.
	 * 
	 * @param pArchiveFilePath Path to new archive.
	 * @param pFiles hashmap of files to add.
     *               key = file targetFolder path and name in the zip file i.e. a/b/myFile.xml
     *               value = file's physical name.
	 * @return File object of the newly created archive.
	 * @throws RenrevikException Thrown when a readable file cannot be opened for zipping.
     */
    public static File createArchive(String pArchiveFilePath, HashMap pFiles) throws RenrevikException {
        File lRetFile = new File(pArchiveFilePath);
        FileZipper lZipper = new FileZipper(lRetFile);
        // Entries are added in HashMap iteration order, which is not defined.
        Iterator lIt = pFiles.keySet().iterator();

        while (lIt.hasNext()) {
	        // structure of pair: path in zip, physical file name
            String lKey = (String) lIt.next();
            // Keys and values must both be Strings, or the cast throws ClassCastException.
            String lValue = (String) pFiles.get(lKey);

            File lSourceFile = new File(lValue);

            // Unreadable source files are skipped silently, so the archive can hold fewer entries
            // than the map.
            if (lSourceFile.canRead()) {
                try {
                    FileInputStream lFis = new FileInputStream(lSourceFile);
                    // The key is the entry path inside the archive, e.g. "a/b/myFile.xml".
                    lZipper.add(new ZipEntry(lKey), lFis);
                } catch (FileNotFoundException e) {
                    // The zipper is closed before throwing, and the remaining entries are not
                    // added.
                    lZipper.close();
                    throw new RenrevikException(Messages.getString("RenrevikManager.0") + e.getMessage()); //$NON-NLS-1$
                }
            }
        }

        lZipper.close();

        return lRetFile;
    }
	
}
