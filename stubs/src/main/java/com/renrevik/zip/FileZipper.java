// Stand-in for the maker's zip library (FileZipper): only the members this plug-in calls.
package com.renrevik.zip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip file entry by entry. I/O errors are thrown as UncheckedIOException.
 */
public class FileZipper
{
    /**
     * End of central directory record of a zip with no entries, which ZipOutputStream refuses to
     * write.
     */
    private static final byte[] EMPTY_ZIP = { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private final OutputStream _file;
    private final ZipOutputStream _zip;
    private boolean _hasEntries = false;

    /**
     * Creates the zip file, or empties it when it exists.
     */
    public FileZipper( File zipFile )
    {
        try
        {
            _file = new BufferedOutputStream( new FileOutputStream( zipFile ) );
        }
        catch ( IOException x )
        {
            throw new UncheckedIOException( x );
        }

        _zip = new ZipOutputStream( _file );
    }

    /**
     * Writes entry with the rest of in as its content, then closes in.
     */
    public void add( ZipEntry entry, InputStream in )
    {
        try
        {
            try
            {
                _zip.putNextEntry( entry );
                _hasEntries = true;
                in.transferTo( _zip );
                _zip.closeEntry();
            }
            finally
            {
                in.close();
            }
        }
        catch ( IOException x )
        {
            throw new UncheckedIOException( x );
        }
    }

    /**
     * Finishes and closes the zip file. Without entries it is a valid empty zip.
     */
    public void close()
    {
        try
        {
            if ( _hasEntries )
            {
                _zip.close();
            }
            else
            {
                _file.write( EMPTY_ZIP );
                _file.close();
            }
        }
        catch ( IOException x )
        {
            throw new UncheckedIOException( x );
        }
    }
}
