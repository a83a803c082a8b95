/*
 * Stand-in plumbing: the client side of the repository server stand-in (RepositoryServer). The sync API
 * endpoint and the registry client in stubs/ call the server over HTTP at the URL the user typed.
 */
package stubs.repository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class RepositoryClient
{
    public static final String SERVICE_PATH = "/services/RenrevikRegistry";

    private RepositoryClient()
    {
    }

    /** The server's base URL: the typed URL without the service path or a trailing "/". */
    public static String baseUrl(String url)
    {
        String base = url == null ? "" : url.trim();
        if (base.endsWith(SERVICE_PATH))
            base = base.substring(0, base.length() - SERVICE_PATH.length());
        while (base.endsWith("/"))
            base = base.substring(0, base.length() - 1);
        return base;
    }

    /**
     * Calls operation op on the server at url with the given arguments (serializable objects).
     * Returns the server's result; rethrows the exception the server threw; a server that cannot be
     * reached gives an IOException.
     */
    public static Object call(String url, String op, Object... args) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl(url) + "/rpc/" + op).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(120000);
        connection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(serialize(args));
        }
        int code = connection.getResponseCode();
        if (code != 200 && code != 500)
            throw new IOException("Repository server answered HTTP " + code + " for " + op);
        Object result;
        try (InputStream in = code == 200 ? connection.getInputStream() : connection.getErrorStream())
        {
            result = deserialize(in.readAllBytes());
        }
        if (code == 500)
            throw result instanceof Exception ? (Exception) result : new IOException("Repository server failed in " + op, (Throwable) result);
        return result;
    }

    static byte[] serialize(Object value) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    /** Reads with this bundle's class loader, which sees every stand-in type. */
    static Object deserialize(byte[] data) throws IOException, ClassNotFoundException
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                try
                {
                    return Class.forName(desc.getName(), false, RepositoryClient.class.getClassLoader());
                }
                catch (ClassNotFoundException e)
                {
                    return super.resolveClass(desc);
                }
            }
        })
        {
            return in.readObject();
        }
    }
}
