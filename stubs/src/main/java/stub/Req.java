// Part of the stand-in server for local runs and tests.
package stub;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class Req {
    public static final Path UPLOADS = initUploads();
    public static final String UPLOAD_URL = "https://uploads.example/";
    public static final String DP_URL = "https://server.example/";

    public static class FilePart {
        public String name, filename, contentType;
        public byte[] data;
    }

    private final HttpExchange ex;
    public String method = "";
    public int op;
    /** caller sql id from the Token header; 0 = anonymous/invalid */
    public int uid;
    public final Map<String, String> fields = new HashMap<>();
    public final Map<String, FilePart> files = new HashMap<>();
    private int status = 200;
    private byte[] body = new byte[0];
    private String type = "text/plain; charset=utf-8";

    Req(HttpExchange ex) {
        this.ex = ex;
    }

    void parse() throws IOException {
        method = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        byte[] in = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ct.toLowerCase().startsWith("multipart/")) Multipart.parse(in, ct, fields, files);
        else {
            String q = ex.getRequestURI().getRawQuery();
            String s = new String(in, StandardCharsets.UTF_8) + (q == null ? "" : "&" + q);
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
                fields.putIfAbsent(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        op = toInt(fields.get("op"), 0);
        uid = Jwt.verify(ex.getRequestHeaders().getFirst("Token"));
    }

    /** positional argument aN as text; missing = "" */
    public String s(int n) {
        String v = fields.get("a" + n);
        return v == null ? "" : v;
    }

    /** positional argument aN as text; missing = null */
    public String sn(int n) {
        return fields.get("a" + n);
    }

    /** positional argument aN as int (accepts 5 or "5"); missing/invalid = 0 */
    public int i(int n) {
        return toInt(fields.get("a" + n), 0);
    }

    public static int toInt(String v, int def) {
        if (v == null) return def;
        v = v.trim().replace("\"", "");
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** uploaded file part by form name ("file", "logo", "cover"); null when not sent */
    public FilePart file(String name) {
        return files.get(name);
    }

    /** stores the part under the uploads folder, returns https://uploads.example/<name> (null when p is null) */
    public static String save(FilePart p) throws IOException {
        return save(p, UPLOAD_URL);
    }

    /** as save(p), with another link prefix (DP_URL for profile pictures) */
    public static String save(FilePart p, String prefix) throws IOException {
        if (p == null) return null;
        String n = p.filename == null ? "" : Paths.get(p.filename).getFileName().toString().replaceAll("[^A-Za-z0-9._-]", "_");
        if (n.isEmpty() || n.startsWith(".")) n = System.currentTimeMillis() + n;
        Path f = UPLOADS.resolve(n);
        for (int k = 1; Files.exists(f); k++) f = UPLOADS.resolve(k + "_" + n);
        Files.write(f, p.data);
        return prefix + f.getFileName();
    }

    /** deletes a stored upload by name or link; true when it existed */
    public static boolean unlink(String nameOrLink) {
        if (nameOrLink == null || nameOrLink.isEmpty()) return false;
        String n = nameOrLink.substring(nameOrLink.lastIndexOf('/') + 1);
        try {
            return !n.isEmpty() && !n.startsWith(".") && Files.deleteIfExists(UPLOADS.resolve(n));
        } catch (IOException e) {
            return false;
        }
    }

    public Req status(int code) {
        status = code;
        return this;
    }

    public boolean text(String s) {
        body = s.getBytes(StandardCharsets.UTF_8);
        type = "text/plain; charset=utf-8";
        return true;
    }

    public boolean json(JsonElement j) {
        body = j.toString().getBytes(StandardCharsets.UTF_8);
        type = "application/json; charset=utf-8";
        return true;
    }

    public Req header(String k, String v) {
        ex.getResponseHeaders().set(k, v);
        return this;
    }

    void send() throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    private static Path initUploads() {
        try {
            String d = System.getProperty("uploads");
            return d != null ? Files.createDirectories(Paths.get(d)) : Files.createTempDirectory("hub-uploads");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
