// Part of the stand-in server for local runs and tests.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** login, createUser, shared user helpers */
public final class Auth {
    static final String USER_COLS = "u.uid, u.first_name, u.last_name, u.email, u.s_email, u.dp, u.username, u.intro_video, u.contact, "
            + "u.college_name, u.headline, u.organization, u.current_location, u.referral_code, u.privacies, u.branch, u.cid, u.type, "
            + "u.start_year, u.ofo, u.email_verified, u.contact_verified, u.fcm_token, "
            + "(SELECT COUNT(*) FROM cv_extras e WHERE e.uid = u.uid) + (SELECT COUNT(*) FROM cv c WHERE c.uid = u.uid) AS cv_count";

    static boolean handle(Req r) throws Exception {
        switch (r.method) {
            case "login":
                return login(r);
            case "createUser":
                return createUser(r);
            default:
                return false;
        }
    }

    /** the user row (login/getProfile keys, uid as String) or null */
    public static JsonObject user(int uid) throws Exception {
        JsonObject u = Db.row("SELECT " + USER_COLS + " FROM users u WHERE u.uid = ?", uid);
        if (u != null) u.addProperty("uid", String.valueOf(uid));
        return u;
    }

    public static String hash(String password) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static boolean login(Req r) throws Exception {
        int uid = Db.num("SELECT uid FROM users WHERE LOWER(email) = LOWER(?) AND password = ?", r.s(1).trim(), hash(r.s(2)));
        JsonObject res = new JsonObject();
        JsonArray arr = new JsonArray();
        JsonObject u = uid == 0 ? null : user(uid);
        if (u == null) {
            u = new JsonObject();
            u.addProperty("uid", "-1");
            u.addProperty("email", "");
            res.addProperty("status", "Error");
        } else {
            res.addProperty("status", "Ok");
            r.header("Token", Jwt.issue(uid));
        }
        arr.add(u);
        res.add("user", arr);
        return r.json(res);
    }

    private static boolean createUser(Req r) throws Exception {
        if (r.op == 12) {
            return r.text(Db.num("SELECT COUNT(*) FROM users WHERE LOWER(email) = LOWER(?)", r.s(3).trim()) > 0 ? "Success" : "Failed");
        }
        if (r.i(6) == 1) {
            int uid = Req.toInt(r.s(3), 0);
            if (uid == 0 || uid != r.uid || r.s(5).isEmpty()) return r.text("Failed");
            return r.text(Db.update("UPDATE users SET password = ? WHERE uid = ?", hash(r.s(5)), uid) == 1 ? "Success" : "Failed");
        }
        String email = r.s(3).trim();
        if (email.isEmpty() || r.s(5).isEmpty() || r.s(1).trim().isEmpty()) return r.text("Failed");
        if (Db.num("SELECT COUNT(*) FROM users WHERE LOWER(email) = LOWER(?)", email) > 0) return r.text("Email exists");
        String base = (r.s(1) + r.s(2)).toLowerCase().replaceAll("[^a-z0-9]", "");
        int uid = Db.insert("INSERT INTO users (first_name, last_name, email, password, dp, timestamp) VALUES (?, ?, ?, ?, ?, ?)",
                r.s(1).trim(), r.s(2).trim(), email, hash(r.s(5)), r.s(4), Db.now());
        Db.update("UPDATE users SET username = ?, referral_code = ? WHERE uid = ?",
                (base.isEmpty() ? "user" : base) + uid, "REF" + (1000 + uid), uid);
        r.header("Token", Jwt.issue(uid));
        return r.text(String.valueOf(uid));
    }
}
