// Part of the stand-in server for local runs and tests.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

/** JDBC on in-memory H2; all calls are parameterized and synchronized on one connection. */
public final class Db {
    private static Connection conn;

    private static synchronized Connection c() throws SQLException {
        if (conn == null) conn = DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:hub;DB_CLOSE_DELAY=-1;MODE=MySQL"), "sa", "");
        return conn;
    }

    /** runs a ';'-separated SQL resource from the classpath (lines starting with -- are comments) */
    public static synchronized void script(String resource) throws Exception {
        try (InputStream in = Db.class.getResourceAsStream("/" + resource)) {
            if (in == null) throw new IllegalArgumentException("missing resource " + resource);
            StringBuilder sb = new StringBuilder();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                if (!line.trim().startsWith("--")) sb.append(line).append('\n');
            try (Statement st = c().createStatement()) {
                for (String sql : sb.toString().split(";\\s*\n")) if (!sql.trim().isEmpty()) st.execute(sql);
            }
        }
    }

    /** all rows as objects with lower-case keys; SQL NULL becomes "" */
    public static synchronized JsonArray rows(String sql, Object... p) throws SQLException {
        try (PreparedStatement ps = prep(sql, p, false); ResultSet rs = ps.executeQuery()) {
            JsonArray a = new JsonArray();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JsonObject o = new JsonObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String k = md.getColumnLabel(i).toLowerCase();
                    Object v = rs.getObject(i);
                    if (v == null) o.addProperty(k, "");
                    else if (v instanceof Number) o.addProperty(k, (Number) v);
                    else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
                    else if (v instanceof java.sql.Timestamp || v instanceof java.time.LocalDateTime)
                        o.addProperty(k, v.toString().replace('T', ' ').replaceAll("\\.\\d+$", ""));
                    else o.addProperty(k, v.toString());
                }
                a.add(o);
            }
            return a;
        }
    }

    /** first row or null */
    public static JsonObject row(String sql, Object... p) throws SQLException {
        JsonArray a = rows(sql, p);
        return a.size() == 0 ? null : a.get(0).getAsJsonObject();
    }

    /** first column of the first row as int (0 when no row / NULL) */
    public static int num(String sql, Object... p) throws SQLException {
        JsonObject o = row(sql, p);
        if (o == null) return 0;
        String v = o.entrySet().iterator().next().getValue().getAsString();
        return v.isEmpty() ? 0 : (int) Double.parseDouble(v);
    }

    /** first column of the first row as text (null when no row) */
    public static String str(String sql, Object... p) throws SQLException {
        JsonObject o = row(sql, p);
        return o == null ? null : o.entrySet().iterator().next().getValue().getAsString();
    }

    /** UPDATE/DELETE/DDL; returns the affected row count */
    public static synchronized int update(String sql, Object... p) throws SQLException {
        try (PreparedStatement ps = prep(sql, p, false)) {
            return ps.executeUpdate();
        }
    }

    /** INSERT; returns the generated id */
    public static synchronized int insert(String sql, Object... p) throws SQLException {
        try (PreparedStatement ps = prep(sql, p, true)) {
            ps.executeUpdate();
            try (ResultSet k = ps.getGeneratedKeys()) {
                return k.next() ? k.getInt(1) : 0;
            }
        }
    }

    /** builds {k1: v1, k2: v2, ...}; values may be JsonElement, String, Number or Boolean (null -> "") */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v == null ? "" : v.toString());
        }
        return o;
    }

    /** "yyyy-MM-dd HH:mm:ss" now */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** "yyyy-MM-dd" today */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static PreparedStatement prep(String sql, Object[] p, boolean keys) throws SQLException {
        PreparedStatement ps = keys ? c().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : c().prepareStatement(sql);
        for (int i = 0; i < p.length; i++) ps.setObject(i + 1, p[i]);
        return ps;
    }
}
