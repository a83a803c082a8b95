// Stand-in for the maker's file fingerprint library (FlashTrax): only the members this plug-in and
// the repository server stand-in call.
package com.renrevik.util.flashtrax;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The fingerprint of a file's content: the SHA-1 digest of its bytes, as 40 lower-case hex
 * digits. Equal content gives equal fingerprints, wherever it is computed.
 */
public final class FlashTrax
{
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private FlashTrax()
    {
    }

    /**
     * @throws FileNotFoundException when the file is missing or cannot be opened (a folder, for
     *         example); any later read error is thrown as UncheckedIOException
     */
    public static String getHashFromFile( String absolutePath ) throws FileNotFoundException
    {
        try ( InputStream in = new FileInputStream( absolutePath ) )
        {
            return getHash( in );
        }
        catch ( FileNotFoundException x )
        {
            throw x;
        }
        catch ( IOException x )
        {
            throw new UncheckedIOException( x );
        }
    }

    public static String getHash( byte[] content )
    {
        try
        {
            return getHash( new ByteArrayInputStream( content ) );
        }
        catch ( IOException x )
        {
            // A byte array cannot fail to read.
            throw new UncheckedIOException( x );
        }
    }

    /**
     * Reads in to its end; the caller closes it.
     */
    public static String getHash( InputStream in ) throws IOException
    {
        final MessageDigest digest;

        try
        {
            digest = MessageDigest.getInstance( "SHA-1" );
        }
        catch ( NoSuchAlgorithmException x )
        {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException( x );
        }

        final byte[] buffer = new byte[ 8192 ];
        int count;

        while ( ( count = in.read( buffer ) ) != -1 )
        {
            digest.update( buffer, 0, count );
        }

        final byte[] hash = digest.digest();
        final char[] hex = new char[ hash.length * 2 ];

        for ( int i = 0; i < hash.length; i++ )
        {
            hex[ 2 * i ] = HEX[ ( hash[ i ] >> 4 ) & 0xf ];
            hex[ 2 * i + 1 ] = HEX[ hash[ i ] & 0xf ];
        }

        return new String( hex );
    }
}
