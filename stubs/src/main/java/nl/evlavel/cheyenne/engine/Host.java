// Stand-in for the engine's web host (the engine cannot be had): serves the dialogs over HTTP at
// /cheyenne?cddid=NAME. GET prints a dialog's screen (inclAttrset includes expanded); POST runs its
// submitSection and answers 303 to the last redirect. Sign-in stand-in: HTTP Basic on every
// request against the users of DMO_UG; a cookie carries session and flash scope; dialog xam_init
// runs before each dialog to fill the session; jsp/logout.jsp ends the session. Document store
// stand-in at /docstore: a file posted (there or with a dialog's form) is kept in DOCSTORE_DIR, under
// the document id that the DOCSTORE_CALLBACK dialog registers, or, posted with a folder app_path, as
// the next version of the document documents.dav makes for it; GET /docstore/NAME and
// jsp/callDocstore.jsp?url=DOCSTORE_BASE/NAME give it back.
package nl.evlavel.cheyenne.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

public final class Host
{
    private static final Logger log4j = Log4jUtil.createLogger();
    private static final String DIALOGS = "nl.evlavel.chyapp.chy.";
    private static final String COOKIE = "CHYSESSION";
    private static final Pattern INCLUDE = Pattern.compile("<inclAttrset[^>]*?href=\"([A-Za-z0-9_.]+)\\.xml\"[^>]*>.*?</inclAttrset>", Pattern.DOTALL);
    private static final Map<String, Context.Session> SESSIONS = new ConcurrentHashMap<>();

    private Host() { }

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(Context.setting("port")));
        log4j.warn("Serving http://localhost:" + Context.setting("port") + "/cheyenne?cddid=main");
    }

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/cheyenne", Host::handle);
        server.createContext("/docstore", Host::handle);
        server.createContext("/jsp/", Host::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException
    {
        try (ex)
        {
            Map<String, List<String>> params = new HashMap<>();
            List<String[]> files = new ArrayList<>();
            parse(ex.getRequestURI().getRawQuery(), params);
            boolean submit = "POST".equals(ex.getRequestMethod());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = submit ? ex.getRequestBody().readAllBytes() : new byte[0];
            Map<String, List<String>> form = new HashMap<>();
            if (type.startsWith("multipart/form-data")) multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+).*", "$1"), form, files);
            else if (submit) parse(new String(body, StandardCharsets.UTF_8), form);
            params.putAll(form);

            String[] user = credentials(ex);
            Context ctx = new Context(new Context.Session(""), params);
            try
            {
                String name = user == null ? null : signIn(ctx, user[0], user[1]);
                if (name == null)
                {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"chy\"");
                    answer(ex, 401, "<error>Sign in with the name and password of an active user</error>");
                    return;
                }
                ctx = new Context(session(ex, name), params, ctx.connection);
                String path = ex.getRequestURI().getPath();
                if (path.equals("/jsp/logout.jsp"))
                {
                    SESSIONS.remove(ctx.session.id);
                    ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"chy\"");
                    answer(ex, 401, "<error>Signed out</error>");
                    return;
                }
                ctx.session.nextRequest();
                Context init = ctx.fresh();
                run(init, "xam_init", false);
                for (String k : init.assigned) ctx.vars.put(k, init.vars.get(k));
                for (String[] file : files) store(ctx, file, params);
                if (path.startsWith("/docstore") || path.equals("/jsp/callDocstore.jsp"))
                {
                    docstore(ex, path.startsWith("/docstore") ? path.substring("/docstore".length())
                        : String.valueOf(first(params, "url")).replace(Context.setting("DOCSTORE_BASE"), ""), params);
                    return;
                }

                String cddid = first(params, "cddid");
                if (cddid == null || !cddid.matches("[A-Za-z0-9_.]+"))
                {
                    answer(ex, 404, "<error>No dialog named</error>");
                    return;
                }
                String page = run(ctx, cddid, submit);
                if (submit)
                {
                    if (ctx.redirect == null)
                    {
                        answer(ex, 200, "");
                        return;
                    }
                    ex.getResponseHeaders().set("Location", "cheyenne?" + ctx.redirect);
                    answer(ex, 303, "");
                    return;
                }
                answer(ex, 200, page);
            }
            catch (ClassNotFoundException e)
            {
                answer(ex, 404, "<error>" + Dialog.escape("No dialog " + e.getMessage(), null) + "</error>");
            }
            catch (CheyenneAuthorizationException e)
            {
                answer(ex, 403, "<error>" + Dialog.escape(e.getMessage(), null) + "</error>");
            }
            catch (RuntimeException e)
            {
                log4j.warn("Dialog failed", e);
                answer(ex, 500, "<error>" + Dialog.escape(String.valueOf(e.getMessage()), null) + "</error>");
            }
            finally
            {
                ctx.close();
            }
        }
    }

    /** Runs a dialog's sections in the context; a display answers its printed text, includes expanded. */
    static String run(Context ctx, String cddid, boolean submit) throws ClassNotFoundException
    {
        Class<?> type = Class.forName(DIALOGS + cddid);
        Dialog dialog;
        try
        {
            dialog = (Dialog) type.getConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot create dialog " + cddid, e);
        }
        String location = String.valueOf(type.getProtectionDomain().getCodeSource().getLocation());
        ctx.oracle = location.contains("004_chy") || location.contains("part004");
        dialog.attach(ctx);
        dialog.initialize();
        if (submit)
        {
            dialog.submitSection();
            return "";
        }
        dialog.loadSection();
        dialog.dialogSection();
        Matcher m = INCLUDE.matcher(ctx.out);
        StringBuilder page = new StringBuilder();
        while (m.find())
        {
            Context included = ctx.include();
            m.appendReplacement(page, Matcher.quoteReplacement(run(included, m.group(1), false)));
        }
        m.appendTail(page);
        return page.toString();
    }

    /**
     * Keeps a posted file {field, file name, content type, bytes as ISO-8859-1} and registers it: a
     * file for folder app_path as the next version of its document (documents.dav names it), any
     * other under its document id, which the DOCSTORE_CALLBACK dialog registers.
     */
    private static void store(Context ctx, String[] file, Map<String, List<String>> params) throws ClassNotFoundException, IOException
    {
        String docId = first(params, "P_DOC_ID");
        String appPath = first(params, "app_path");
        String name = (docId == null ? "" : docId + "_") + file[1].replaceAll("[^A-Za-z0-9._-]", "_");
        byte[] bytes = file[3].getBytes(StandardCharsets.ISO_8859_1);
        if (appPath != null)
        {
            Context dav = new Context(ctx.session, new HashMap<>(Map.of("PATH", List.of(appPath + "/" + file[1]), "CREATE", List.of("true"))), ctx.connection);
            run(dav, "documents.dav", false);
            name = dav.get("DOCSTORE_PATH_NEWVERSION");
            if (name.isEmpty()) throw new IllegalStateException("The document store has no folder " + appPath);
            String[] version = name.split("/", 4);    // "/doc id/version/item name"
            try (PreparedStatement ps = ctx.connection().prepareStatement(
                    "WITH g AS (INSERT INTO gen_document (name, title, contenttype, docstore_path, doc_size) VALUES (?, ?, ?, ?, ?) RETURNING doc_id) "
                    + "INSERT INTO xam_doc_version (doc_id, version_nr, doc_file_id) SELECT ?, ?, g.doc_id FROM g"))
            {
                Object[] values = { name, file[1], file[2], name, bytes.length, version[1], version[2] };
                for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
                ps.executeUpdate();
            }
            catch (SQLException e)
            {
                throw new IllegalStateException("Cannot record " + name + ": " + e.getMessage(), e);
            }
        }
        Path target = Path.of(Context.setting("DOCSTORE_DIR")).resolve(name.replaceFirst("^/+", ""));
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
        params.put(Context.key(file[0]), new ArrayList<>(List.of(name)));
        if (docId == null) return;
        Map<String, List<String>> event = new HashMap<>();
        event.put("P_DOC_ID", List.of(docId));
        event.put("EVENT", List.of("upload"));
        event.put("FILENAME", List.of(name));
        event.put("ORIGINALNAME", List.of(file[1]));
        event.put("CONTENTTYPE", List.of(file[2]));
        run(new Context(ctx.session, event, ctx.connection), Context.setting("DOCSTORE_CALLBACK"), false);
    }

    /** The document store: a post goes on to its redirectUrl, a GET answers the file, named downloadAs when given. */
    private static void docstore(HttpExchange ex, String name, Map<String, List<String>> params) throws IOException
    {
        if ("POST".equals(ex.getRequestMethod()))
        {
            String redirectUrl = first(params, "redirectUrl");
            ex.getResponseHeaders().set("Location", redirectUrl == null ? "/docstore/" : redirectUrl);
            answer(ex, 303, "");
            return;
        }
        Path folder = Path.of(Context.setting("DOCSTORE_DIR")).toAbsolutePath().normalize();
        Path file = folder.resolve(name.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file))
        {
            answer(ex, 404, "<error>No document " + Dialog.escape(name, null) + "</error>");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        String type = Files.probeContentType(file);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        if (first(params, "downloadAs") != null) ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + first(params, "downloadAs") + "\"");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** Adds the fields of a multipart/form-data body; file parts go to files as {field, file name, content type, bytes}. */
    static void multipart(byte[] body, String boundary, Map<String, List<String>> params, List<String[]> files)
    {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary)))
        {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            Matcher field = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!field.find()) continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find())
            {
                Matcher type = Pattern.compile("(?i)Content-Type: *([^\r\n]+)").matcher(headers);
                if (!file.group(1).isEmpty()) files.add(new String[] { field.group(1), file.group(1), type.find() ? type.group(1) : "application/octet-stream", content });
                continue;
            }
            String value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            params.computeIfAbsent(Context.key(field.group(1)), k -> new ArrayList<>()).add(value);
        }
    }

    /** The stored name of the active user the name and password sign in, or null. */
    private static String signIn(Context ctx, String name, String password)
    {
        try (PreparedStatement ps = ctx.connection().prepareStatement(
                "SELECT ug_name FROM dmo_ug WHERE upper(ug_name) = upper(?) AND type = 0 AND is_active = 1 AND password = crypt(?, password)"))
        {
            ps.setString(1, name);
            ps.setString(2, password);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? rs.getString(1) : null;
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Sign-in failed: " + e.getMessage(), e);
        }
    }

    private static String[] credentials(HttpExchange ex)
    {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
    }

    /** The session of the cookie, or a new one when there is none or it belongs to another user. */
    private static Context.Session session(HttpExchange ex, String user)
    {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile(COOKIE + "=([A-Za-z0-9-]+)").matcher(cookies == null ? "" : cookies);
        Context.Session s = m.find() ? SESSIONS.get(m.group(1)) : null;
        if (s == null || !user.equals(s.vars.get("CUSERNAME")))
        {
            s = new Context.Session(UUID.randomUUID().toString());
            s.vars.put("CUSERNAME", user);
            s.vars.put("CLANGUAGE", String.valueOf(Context.setting("defaultlanguage")));
            SESSIONS.put(s.id, s);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + s.id + "; Path=/; HttpOnly");
        }
        return s;
    }

    /** Adds the pairs of a query or form body; '&' and ';' separate pairs, repeated names add values. */
    static void parse(String query, Map<String, List<String>> params)
    {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("[&;]"))
        {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(Context.key(name), k -> new ArrayList<>()).add(value);
        }
    }

    private static String first(Map<String, List<String>> params, String name)
    {
        List<String> v = params.get(Context.key(name));
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
