/*
 * Test helper that drives the running host over HTTP and reads the PostgreSQL database behind it.
 * A static initializer starts the host once on a free port, and every Browser sends to that port.
 * A Browser signs each request in with Basic authentication and replays the session cookie from
 * the last answer. Redirects are never followed automatically, so a test can check a 303's
 * Location and then call follow. The static rows and one methods open their own JDBC connection,
 * so tests can set up and check data without a Browser.
 */
package nl.evlavel.chyapp.chy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import nl.evlavel.cheyenne.engine.Host;

/** Drives the host over HTTP as a signed-in browser would; one cookie session per browser. */
final class Browser
{
    static final int PORT;
    static
    {
        try
        {
            // Port 0 lets the system pick a free port; the host starts when this class is first
            // used and then serves every test in the JVM.
            PORT = Host.start(0).getAddress().getPort();
        }
        catch (IOException e)
        {
            // A static initializer may not throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * location is null when the answer has no Location header.
     */
    record Answer(int status, String body, String location) { }

    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private final String auth;
    /**
     * The name=value part of the most recent Set-Cookie; send updates it, and it stays unchanged
     * while answers set none.
     */
    private String cookie;

    Browser(String user, String password)
    {
        // A null user leaves auth null, so send adds no Authorization header.
        auth = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    static Browser admin()
    {
        return new Browser("admin", "admin");
    }

    /** GET cheyenne?query (pairs already encoded). */
    Answer get(String query)
    {
        return open("cheyenne?" + query);
    }

    /** GET a path of the host, e.g. "docstore/NAME". */
    Answer open(String path)
    {
        return send(HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + "/" + path)).GET());
    }

    /** POST the form of dialog cddid: name, value, name, value ... (names may repeat). */
    Answer post(String cddid, String... pairs)
    {
        // pairs must have an even length; an odd one makes pairs[i + 1] throw. Each name and value
        // is form-encoded, e.g. "lower(UG_NAME)" becomes "lower%28UG_NAME%29".
        List<String> form = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2)
        {
            form.add(enc(pairs[i]) + "=" + enc(pairs[i + 1]));
        }
        return send(HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + "/cheyenne?cddid=" + cddid))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(String.join("&", form))));
    }

    /** POST a multipart form to path (e.g. "cheyenne?cddid=X"): name, value pairs, then one file field. */
    Answer upload(String path, String fileField, String fileName, String content, String... pairs)
    {
        // Parts are written unescaped with the fixed boundary B, so no value may contain a line
        // starting with "--B". The name and value parts come first and the file part last,
        // followed by the closing boundary.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
        {
            b.append("--B\r\nContent-Disposition: form-data; name=\"").append(pairs[i]).append("\"\r\n\r\n").append(pairs[i + 1]).append("\r\n");
        }
        b.append("--B\r\nContent-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"").append(fileName)
            .append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n--B--\r\n");
        return send(HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + "/" + path))
                .header("Content-Type", "multipart/form-data; boundary=B")
                .POST(HttpRequest.BodyPublishers.ofString(b.toString())));
    }

    /** Follows a 303 as the browser would. */
    Answer follow(Answer redirect)
    {
        // Expects a Location that starts with "cheyenne?", e.g. "cheyenne?cddid=X&P=1" becomes
        // get("cddid=X&P=1"); a null Location throws.
        return get(redirect.location().substring("cheyenne?".length()));
    }

    private Answer send(HttpRequest.Builder request)
    {
        if (auth != null) request.header("Authorization", auth);
        if (cookie != null) request.header("Cookie", cookie);
        try
        {
            HttpResponse<String> r = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Only the first Set-Cookie is kept, and its attributes after ";" are dropped, so the
            // Cookie header carries just name=value.
            r.headers().firstValue("Set-Cookie").ifPresent(c -> cookie = c.split(";")[0]);
            return new Answer(r.statusCode(), r.body(), r.headers().firstValue("Location").orElse(null));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static String enc(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The text of an answer that must be 200. */
    static String body(Answer a)
    {
        // The body serves as the failure message, so a wrong status shows what the host answered.
        assertEquals(200, a.status(), a.body());
        return a.body();
    }

    /** The first column of the one row a query gives (values bound as parameters). */
    static String one(String sql, Object... params)
    {
        List<String> r = rows(sql, params);
        assertEquals(1, r.size(), sql + " " + r);
        return r.get(0);
    }

    /** The first column of the rows a query gives (values bound as parameters). */
    static List<String> rows(String sql, Object... params)
    {
        // stringtype=unspecified lets the server infer a type for each string parameter, so tests
        // can bind an id held as a String against an integer column.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/chy?stringtype=unspecified", "chy", "chy");
             PreparedStatement ps = c.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            List<String> l = new ArrayList<>();
            // execute returns false for a statement with no result set, e.g. an UPDATE without
            // RETURNING, and the list stays empty.
            if (ps.execute())
            {
                try (ResultSet rs = ps.getResultSet())
                {
                    while (rs.next()) l.add(rs.getString(1));
                }
            }
            return l;
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
