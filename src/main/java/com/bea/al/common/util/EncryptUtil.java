package com.bea.al.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible obfuscation of the connection values (server URL, user, password) kept in the
 * plug-in preference store, so that they are not stored as readable text. The key is fixed in
 * this class, so this hides the values from a casual look only; it is not protection against
 * someone who has this code.
 * <p>
 * Encrypted values are printable: a marker prefix followed by Base64. Values without the marker
 * (an empty store, or a value written in plain text) are returned unchanged by decrypt.
 */
public final class EncryptUtil
{
    private static final String PREFIX = "{enc}"; //$NON-NLS-1$

    private static final byte[] KEY = "com.bea.al.common/preferences".getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$

    private EncryptUtil()
    {
    }

    /**
     * Null and "" both give "". The same input always gives the same output, because defaults are
     * stored in encrypted form.
     */
    public static String encrypt(String plain)
    {
        if (plain == null || plain.length() == 0)
        {
            return "";
        }
        byte[] bytes = xor(plain.getBytes(StandardCharsets.UTF_8));
        return PREFIX + Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Null gives "". A value that does not carry the marker, or whose Base64 part is damaged, is
     * returned as it is.
     */
    public static String decrypt(String encrypted)
    {
        if (encrypted == null)
        {
            return "";
        }
        if (!encrypted.startsWith(PREFIX))
        {
            return encrypted;
        }
        try
        {
            byte[] bytes = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
            return new String(xor(bytes), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return encrypted;
        }
    }

    private static byte[] xor(byte[] data)
    {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++)
        {
            out[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }
}
