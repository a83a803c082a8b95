// Stand-in for the maker's IDE utility library (FileUtil): only the members this plug-in calls.
package com.bea.workshop.common.util.fileio;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FileUtil
{
    private FileUtil()
    {
    }

    /**
     * True when the platform accepts path as a file path with a non-empty file name. The file
     * need not exist.
     */
    public static boolean isPathValid( String path )
    {
        if ( path == null )
        {
            return false;
        }

        try
        {
            final Path fileName = Paths.get( path ).getFileName();

            return fileName != null && fileName.toString().length() > 0;
        }
        catch ( InvalidPathException x )
        {
            return false;
        }
    }
}
