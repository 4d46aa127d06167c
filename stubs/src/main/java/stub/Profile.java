// Part of the stand-in server for local runs and tests.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** getProfile (all ops), getColleges, updateAuthExtra, updateProfile, getNotifications, bannerOperations */
public final class Profile {
    /** uids connected to the 1st parameter; takes the uid twice */
    static final String CONNECTED = "(SELECT CASE WHEN from_uid = ? THEN to_uid ELSE from_uid END AS o FROM connections "
            + "WHERE status = 'C' AND ? IN (from_uid, to_uid))";
    private static final String COLLEGE = "SELECT cid, name, c_versions, CAST(fversion AS VARCHAR) AS c_versions_values, branches, branch_keys, "
            + "f_branches, f_branch_keys, manager, result, features, is_added FROM colleges WHERE cid = ?";

    static boolean handle(Req r) throws Exception {
        switch (r.method) {
            case "getProfile":
                return getProfile(r);
            case "getColleges":
                return r.json(Db.obj("colleges", Db.rows("SELECT cid, name FROM colleges ORDER BY name")));
            case "updateAuthExtra":
                return updateAuthExtra(r);
            case "updateProfile":
                return updateProfile(r);
            case "getNotifications":
                return getNotifications(r);
            case "bannerOperations":
                Db.update("UPDATE banners SET clicks = clicks + ? WHERE bid = ?", Math.max(1, r.i(2)), r.i(1));
                return r.text("Success");
            default:
                return false;
        }
    }

    /** a user's skills: sid, title, e_count, rank, is_endorsed (by viewer) */
    public static JsonArray skills(int uid, int viewer) throws Exception {
        return Db.rows("SELECT s.sid, s.title, (SELECT COUNT(*) FROM endorsements e WHERE e.sid = s.sid) AS e_count, s.rank, "
                + "(SELECT COUNT(*) FROM endorsements e WHERE e.sid = s.sid AND e.uid = ?) AS is_endorsed "
                + "FROM skills s WHERE s.uid = ? ORDER BY s.rank, s.sid", viewer, uid);
    }

    private static JsonArray one(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static boolean getProfile(Req r) throws Exception {
        switch (r.op) {
            case 5: {
                int uid = Req.toInt(r.s(1), 0);
                JsonObject u = Auth.user(uid);
                if (u == null) return r.status(404).text("Not Found");
                u.addProperty("connection_count", Db.num("SELECT COUNT(*) FROM " + CONNECTED + " c", uid, uid));
                u.addProperty("view_count", Db.num("SELECT COUNT(*) FROM views WHERE viewed = ?", uid));
                u.addProperty("mutual_count", r.uid == 0 || r.uid == uid ? 0
                        : Db.num("SELECT COUNT(*) FROM " + CONNECTED + " a JOIN " + CONNECTED + " b ON a.o = b.o", uid, uid, r.uid, r.uid));
                return r.json(Db.obj("user", one(u), "skills", skills(uid, r.uid)));
            }
            case 8:
                return r.json(Db.obj("banners", Db.rows("SELECT bid, image, link, title FROM banners WHERE cid IN (0, ?) ORDER BY cid DESC, bid",
                        Req.toInt(r.s(1), 0))));
            case 9: {
                JsonObject c = Db.row(COLLEGE, Req.toInt(r.s(1), 0));
                return c == null ? r.status(404).text("Not Found") : r.json(Db.obj("college", one(c)));
            }
            case 10:
            case 15: {
                String p = r.op == 15 ? "f_" : "";
                JsonArray colleges = Db.rows("SELECT cid, name, " + p + "branches AS branches, " + p + "branch_keys AS branch_keys, "
                        + "CAST(is_added AS VARCHAR) AS is_added FROM colleges ORDER BY name");
                return r.json(Db.obj("colleges", colleges, "branches", one(branches())));
            }
            case 16:
                return r.json(Db.obj("map", Db.rows("SELECT type, param FROM constants WHERE type NOT IN ('Branches', 'Branch Keys')")));
            case 24:
                return r.json(Db.obj("branches", one(branches())));
            case 32: {
                int uid = Req.toInt(r.s(1), 0);
                return r.json(Db.obj(
                        "badges", Db.rows("SELECT badge, title, result FROM badges WHERE uid = ? ORDER BY id", uid),
                        "certificates", Db.rows("SELECT name, c_name, link, modified FROM certificates WHERE uid = ? ORDER BY modified DESC", uid),
                        "offer_letters", uid == r.uid ? Db.rows("SELECT id, status, cid, name, c_name, link, timestamp FROM offer_letters "
                                + "WHERE uid = ? ORDER BY timestamp DESC", uid) : new JsonArray()));
            }
            default:
                return false;
        }
    }

    private static JsonObject branches() throws Exception {
        return Db.obj("branches", Db.str("SELECT param FROM constants WHERE type = 'Branches'"),
                "branch_keys", Db.str("SELECT param FROM constants WHERE type = 'Branch Keys'"));
    }

    private static boolean updateAuthExtra(Req r) throws Exception {
        int uid = r.uid != 0 ? r.uid : Req.toInt(r.s(1), 0);
        int type = r.i(2), cid = r.i(3);
        if (Auth.user(uid) == null) return r.status(401).text("Failed");
        if (type == 1) {
            Db.update("UPDATE users SET type = 1, cid = 0, college_name = '', branch = '', start_year = -1, group_id = ? WHERE uid = ?", r.s(6), uid);
            return r.json(Db.obj("result", "Success"));
        }
        if (cid == 0) {
            String name = r.s(6).trim();
            if (name.isEmpty()) return r.status(400).text("Failed");
            JsonObject old = Db.row("SELECT cid FROM colleges WHERE LOWER(name) = LOWER(?)", name);
            cid = old != null ? old.get("cid").getAsInt() : Db.insert("INSERT INTO colleges (name) VALUES (?)", name);
        }
        JsonObject c = Db.row(COLLEGE, cid);
        if (c == null) return r.status(404).text("Failed");
        Db.update("UPDATE users SET type = ?, cid = ?, college_name = ?, branch = ?, start_year = ?, group_id = ? WHERE uid = ?",
                type, cid, c.get("name").getAsString(), r.s(4), r.i(5), r.s(6), uid);
        return r.json(Db.obj("college", one(c)));
    }

    private static boolean updateProfile(Req r) throws Exception {
        int uid = r.uid != 0 ? r.uid : Req.toInt(r.s(1), 0);
        if (Auth.user(uid) == null) return r.status(401).text("Failed");
        String contact = r.s(12).trim();
        if (!contact.isEmpty() && Db.num("SELECT COUNT(*) FROM users WHERE contact = ? AND uid <> ?", contact, uid) > 0)
            return r.json(Db.obj("result", "Failed", "skills", skills(uid, 0), "dp", Db.str("SELECT dp FROM users WHERE uid = ?", uid)));
        String dp = r.s(5);
        Req.FilePart f = r.file("file");
        if (f != null) {
            dp = Req.save(f, Req.DP_URL);
            Req.unlink(r.s(2));
        }
        String first = r.s(3).trim();
        Db.update("UPDATE users SET first_name = COALESCE(NULLIF(?, ''), first_name), last_name = ?, dp = ?, current_location = ?, intro_video = ?, "
                        + "headline = ?, s_email = ?, contact = ? WHERE uid = ?",
                first, r.s(4).trim(), dp, r.s(7).trim(), r.s(8).trim(), r.s(10).trim(), r.s(11).trim(), contact, uid);
        if (!r.s(13).trim().isEmpty())
            for (JsonElement e : new JsonParser().parse(r.s(13)).getAsJsonArray()) deleteSkill(uid, e.getAsJsonObject().get("sid").getAsInt());
        if (!r.s(9).trim().isEmpty()) {
            int pos = 0;
            for (JsonElement e : new JsonParser().parse(r.s(9)).getAsJsonArray()) {
                JsonObject s = e.getAsJsonObject();
                int sid = s.has("sid") ? s.get("sid").getAsInt() : 0;
                String title = s.has("title") ? s.get("title").getAsString().trim() : "";
                int rank = s.has("isEndorsed") ? s.get("isEndorsed").getAsInt() : pos;
                pos++;
                if (sid != 0) Db.update("UPDATE skills SET rank = ? WHERE sid = ? AND uid = ?", rank, sid, uid);
                else if (!title.isEmpty() && Db.num("SELECT COUNT(*) FROM skills WHERE uid = ? AND LOWER(title) = LOWER(?)", uid, title) == 0)
                    Db.insert("INSERT INTO skills (uid, title, rank) VALUES (?, ?, ?)", uid, title, rank);
            }
        }
        return r.json(Db.obj("result", "Success", "skills", skills(uid, 0), "dp", dp));
    }

    static void deleteSkill(int uid, int sid) throws Exception {
        if (Db.update("DELETE FROM skills WHERE sid = ? AND uid = ?", sid, uid) > 0) Db.update("DELETE FROM endorsements WHERE sid = ?", sid);
    }

    private static boolean getNotifications(Req r) throws Exception {
        if (r.uid == 0) return r.status(401).text("Failed");
        if (r.op == 2) {
            Db.update("UPDATE notifications SET is_seen = ? WHERE nid = ? AND uid IN (0, ?)", r.i(2), r.i(1), r.uid);
            return r.json(Db.obj("result", "Success"));
        }
        if (r.op != 1) return false;
        return r.json(Db.obj("notifications", Db.rows("SELECT n.nid, n.from_user, n.type, n.pid, n.cid, n.rid, "
                + "COALESCE(NULLIF(n.title, ''), TRIM(CONCAT(u.first_name, ' ', u.last_name)), '') AS title, "
                + "COALESCE(NULLIF(n.link, ''), u.dp, '') AS link, n.details, n.timestamp, n.is_seen FROM notifications n "
                + "LEFT JOIN users u ON CAST(u.uid AS VARCHAR) = n.from_user WHERE n.uid IN (0, ?) "
                + "ORDER BY n.timestamp DESC, n.nid DESC LIMIT 21 OFFSET ?", r.uid, Math.max(0, r.i(2)))));
    }
}
