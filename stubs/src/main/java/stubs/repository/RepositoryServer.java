/*
 * Stand-in for the asset repository server: a small HTTP server on 127.0.0.1 that keeps assets, types,
 * categorizations, relationships, users, projects, extractions, subscriptions, artifacts and uploaded files
 * (RepositoryStore), loaded from a plain data file and changed by the calls.
 *   POST /rpc/<operation>  the calls of the stand-in clients (RepositoryClient): a serialized Object[] of
 *                          arguments in, the serialized result (200) or the thrown exception (500) out;
 *                          operations are the public methods of SyncOperations and OpenApiOperations.
 *   GET  /?assetid=<id>    the asset's details page (HTML).
 *   GET  /files/<id>/<name> the content of an artifact or of an accepted uploaded file.
 * Settings (system property, else environment): repository.port / REPOSITORY_PORT (default 7101),
 * repository.data / REPOSITORY_DATA (default stubs/repository-data.txt).
 */
package stubs.repository;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RepositoryServer
{
    private final RepositoryStore _store;
    private final List<Object> _handlers = new ArrayList<Object>();
    private HttpServer _http;

    public RepositoryServer(RepositoryStore store)
    {
        _store = store;
        _handlers.add(new SyncOperations(store));
        _handlers.add(new OpenApiOperations(store));
    }

    public RepositoryStore getStore()
    {
        return _store;
    }

    /** Starts listening on 127.0.0.1:port (0 picks a free port); returns the port. */
    public int start(int port) throws IOException
    {
        _http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _http.createContext("/rpc/", this::handleCall);
        _http.createContext("/files/", this::handleFile);
        _http.createContext("/", this::handlePage);
        _http.start();
        return _http.getAddress().getPort();
    }

    public int getPort()
    {
        return _http.getAddress().getPort();
    }

    public void stop()
    {
        if (_http != null)
            _http.stop(0);
    }

    private void handleCall(HttpExchange exchange) throws IOException
    {
        String op = exchange.getRequestURI().getPath().substring("/rpc/".length());
        int status = 200;
        Object result;
        try
        {
            Object[] args = (Object[]) RepositoryClient.deserialize(exchange.getRequestBody().readAllBytes());
            result = invoke(op, args == null ? new Object[0] : args);
        }
        catch (InvocationTargetException e)
        {
            status = 500;
            result = e.getCause();
        }
        catch (Exception e)
        {
            status = 500;
            result = e;
        }
        byte[] body;
        try
        {
            body = RepositoryClient.serialize(result);
        }
        catch (IOException e)
        {
            status = 500;
            body = RepositoryClient.serialize(new IOException("cannot send result of " + op + ": " + e));
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private Object invoke(String op, Object[] args) throws Exception
    {
        for (Object handler : _handlers)
            for (Method method : handler.getClass().getMethods())
                if (method.getName().equals(op) && method.getParameterCount() == args.length
                    && method.getDeclaringClass() == handler.getClass())
                {
                    synchronized (_store)
                    {
                        return method.invoke(handler, args);
                    }
                }
        throw new IllegalArgumentException("Unknown repository operation " + op + " with " + args.length + " arguments");
    }

    private void handleFile(HttpExchange exchange) throws IOException
    {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = null;
        synchronized (_store)
        {
            try
            {
                long id = Long.parseLong(path[2]);
                RepositoryStore.ArtifactRec artifact = _store.artifacts.get(id);
                RepositoryStore.FileRec file = _store.files.get(id);
                if (artifact != null && !artifact.external)
                    body = artifact.content;
                else if (file != null && file.accepted)
                    body = file.content;
            }
            catch (RuntimeException e)
            {
                // not a file address
            }
        }
        if (body == null)
            body = new byte[0];
        exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private void handlePage(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        String html;
        int status = 200;
        synchronized (_store)
        {
            RepositoryStore.AssetRec asset = null;
            try
            {
                asset = query.containsKey("assetid") ? _store.assets.get(Long.valueOf(query.get("assetid"))) : null;
            }
            catch (NumberFormatException e)
            {
                // no such asset
            }
            if (asset != null)
                html = assetPage(asset, _store.userForToken(query.get("framework.authtoken")));
            else
            {
                status = query.containsKey("assetid") ? 404 : 200;
                html = "<html><head><title>Asset repository</title></head><body><h1>Asset repository</h1><p>"
                    + (status == 404 ? "No asset " + escape(query.get("assetid")) : _store.assets.size() + " assets")
                    + "</p></body></html>";
            }
        }
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private String assetPage(RepositoryStore.AssetRec asset, RepositoryStore.UserRec user)
    {
        StringBuilder html = new StringBuilder("<html><head><title>").append(escape(asset.name))
            .append("</title></head><body><h1>").append(escape(asset.name)).append(' ').append(escape(asset.version))
            .append("</h1><table>");
        RepositoryStore.AssetTypeRec type = _store.assetTypes.get(asset.typeId);
        row(html, "ID", String.valueOf(asset.id));
        row(html, "Type", type == null ? "" : type.name);
        row(html, "Description", asset.description);
        row(html, "Namespace", asset.namespace);
        row(html, "Registration status", asset.registrationStatus);
        row(html, "UUID", asset.uuid);
        for (RepositoryStore.ArtifactRec artifact : _store.artifacts.values())
            if (artifact.assetId == asset.id)
                row(html, "Artifact", artifact.name);
        if (user != null)
            row(html, "Editing as", user.name);
        return html.append("</table></body></html>").toString();
    }

    private static void row(StringBuilder html, String name, String value)
    {
        html.append("<tr><th align=\"left\">").append(escape(name)).append("</th><td>").append(escape(value)).append("</td></tr>");
    }

    private static String escape(String s)
    {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String setting(String property, String env, String fallback)
    {
        String value = System.getProperty(property);
        if (value == null || value.isEmpty())
            value = System.getenv(env);
        return value == null || value.isEmpty() ? fallback : value;
    }

    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(setting("repository.port", "REPOSITORY_PORT", "7101"));
        Path data = Path.of(setting("repository.data", "REPOSITORY_DATA", "stubs/repository-data.txt"));
        RepositoryServer server = new RepositoryServer(RepositoryStore.load(data));
        port = server.start(port);
        System.out.println("Repository server stand-in on http://127.0.0.1:" + port + "/ with data " + data);
    }
}
