// Part of the stand-in server for local runs and tests.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TreeSet;

/** getProject, postProject, postCredits, postRequirements, getFeed, getReviews */
public final class Projects {
    /** published and public (feed, search) */
    static final String PUBLIC = "p.status = 'P' AND p.privacy = 0";
    /** the project card keys (alias p) */
    static final String CARD = "p.pid, p.uid, p.title, p.cover_link, " + marks("L", "like_count", -1) + ", " + marks("V", "view_count", -1);
    private static final String OVERVIEW = "p.title, p.description, p.category, p.sub_category, p.stage, p.cover_link, p.tags, p.data";
    private static final String REVIEW = "v.id, v.uid, v.data, v.timestamp, u.first_name, u.last_name, u.headline, u.dp, "
            + "(SELECT COUNT(*) FROM review_likes l WHERE l.rid = v.id) AS like_count";

    static boolean handle(Req r) throws Exception {
        if (!r.method.matches("getProject|postProject|postCredits|postRequirements|getFeed|getReviews")) return false;
        if (r.uid == 0) return r.status(401).text("Failed");
        switch (r.method) {
            case "getProject":
                return get(r);
            case "postProject":
                return r.op == 8 ? create(r) : r.op == 17 && update(r);
            case "postCredits":
                return post(r, Req.toInt(r.s(1), 0), r.uid);
            case "postRequirements": {
                int pid = Req.toInt(r.s(1), 0);
                if (role(pid, r.uid) > 1) return r.status(403).text("Failed");
                if (r.op == 10) requirement(pid, r.s(2), r.s(3), r.s(4), r.s(5));
                else if (r.op == 11) attachment(pid, r.s(2), r.s(3), r.s(4), r.s(5), r.s(6));
                else return false;
                return r.text("Success");
            }
            case "getFeed":
                return feed(r);
            default:
                if (r.op == 13) return overview(r, Req.toInt(r.s(1), 0));
                if (r.op == 27) {
                    JsonArray reviews = Db.rows("SELECT " + REVIEW + ", (SELECT COUNT(*) FROM project_reviews x WHERE x.cid = v.id) AS reply_count, "
                            + liked(r.uid) + " FROM project_reviews v JOIN users u ON u.uid = v.uid WHERE v.pid = ? AND v.cid = 0 "
                            + "ORDER BY v.id DESC LIMIT 10 OFFSET ?", Req.toInt(r.s(1), 0), Math.max(0, r.i(2)));
                    for (JsonElement e : reviews) e.getAsJsonObject().add("replies", replies(e.getAsJsonObject().get("id").getAsInt(), 0, 2, r.uid));
                    return r.json(Db.obj("reviews", reviews));
                }
                return r.op == 34 && r.json(Db.obj("replies", replies(Req.toInt(r.s(1), 0), Math.max(0, r.i(2)), 10, r.uid)));
        }
    }

    /** SQL column: count of project_marks of a kind on p.pid (only by uid when uid >= 0) */
    static String marks(String kind, String as, int uid) {
        return "(SELECT COUNT(*) FROM project_marks m WHERE m.pid = p.pid AND m.kind = '" + kind + "'" + (uid >= 0 ? " AND m.uid = " + uid : "") + ") AS " + as;
    }

    private static String stats(int me) {
        return marks("L", "like_count", -1) + ", " + marks("V", "view_count", -1) + ", (SELECT COUNT(*) FROM project_reviews x WHERE x.pid = p.pid "
                + "AND x.cid = 0) AS review_count, " + marks("L", "is_liked", me) + ", " + marks("S", "is_saved", me);
    }

    private static String liked(int me) {
        return "(SELECT COUNT(*) FROM review_likes l WHERE l.rid = v.id AND l.uid = " + me + ") AS is_liked";
    }

    /** SQL condition: me may open project p (public, or owner, or approved contributor) */
    private static String visible(int me) {
        return "(" + PUBLIC + " OR p.uid = " + me + " OR EXISTS (SELECT 1 FROM project_credits c WHERE c.pid = p.pid AND c.uid = " + me
                + " AND c.is_approved = 1))";
    }

    /** uid's role on pid: 0 owner, 1 editor, 2 viewer, 9 none */
    static int role(int pid, int uid) throws Exception {
        if (uid != 0 && Db.num("SELECT uid FROM projects WHERE pid = ?", pid) == uid) return 0;
        String p = Db.str("SELECT permission FROM project_credits WHERE pid = ? AND uid = ? AND is_approved = 1 ORDER BY permission", pid, uid);
        return p == null ? 9 : Integer.parseInt(p);
    }

    private static JsonArray replies(int cid, int offset, int n, int me) throws Exception {
        return Db.rows("SELECT " + REVIEW + ", v.cid, " + liked(me) + " FROM project_reviews v JOIN users u ON u.uid = v.uid WHERE v.cid = ? "
                + "ORDER BY v.id DESC LIMIT ? OFFSET ?", cid, n, offset);
    }

    private static boolean overview(Req r, int pid) throws Exception {
        JsonObject p = Db.row("SELECT " + OVERVIEW + ", " + stats(r.uid) + " FROM projects p WHERE p.pid = ? AND " + visible(r.uid), pid);
        return p == null ? r.status(404).text("Not Found") : r.json(Db.obj("project", p));
    }

    private static boolean get(Req r) throws Exception {
        int me = r.uid, pid = Req.toInt(r.s(1), 0);
        switch (r.op) {
            case 12: {
                int t = pid;
                return r.json(Db.obj("projects", Db.rows("SELECT " + CARD + ", p.status, CASE WHEN p.uid = " + t + " THEN 0 ELSE (SELECT MIN(c.permission) "
                        + "FROM project_credits c WHERE c.pid = p.pid AND c.uid = " + t + ") END AS permission, p.privacy, CASE WHEN " + visible(me)
                        + " THEN TRUE ELSE FALSE END AS show FROM projects p WHERE (p.uid = " + t + " OR EXISTS (SELECT 1 FROM project_credits c "
                        + "WHERE c.pid = p.pid AND c.uid = " + t + " AND c.is_approved = 1)) AND (p.status = 'P' OR " + (t == me) + ") ORDER BY p.timestamp DESC")));
            }
            case 13:
                return overview(r, pid);
            case 14:
                return r.json(Db.obj("credits", Db.rows("SELECT c.id, CASE WHEN c.uid = 0 THEN '' ELSE CAST(c.uid AS VARCHAR) END AS uid, "
                        + "CASE WHEN u.uid IS NULL THEN c.name ELSE TRIM(CONCAT(u.first_name, ' ', u.last_name)) END AS name, COALESCE(u.headline, '') AS headline, "
                        + "COALESCE(u.dp, '') AS dp, c.description, c.permission, c.is_approved FROM project_credits c LEFT JOIN users u ON u.uid = c.uid "
                        + "WHERE c.pid = ? ORDER BY c.permission, c.id", pid)));
            case 15:
                return r.json(Db.obj("requirements", Db.rows("SELECT id, title, description, quantity, type FROM project_requirements WHERE pid = ? ORDER BY id", pid)));
            case 16:
                return r.json(Db.obj("attachments", Db.rows("SELECT id, title, brief, type, format, link FROM project_attachments WHERE pid = ? ORDER BY id", pid)));
            case 20: {
                TreeSet<String> tags = new TreeSet<>();
                for (JsonElement e : Db.rows("SELECT tags FROM projects WHERE tags <> ''"))
                    for (String t : e.getAsJsonObject().get("tags").getAsString().split("~")) if (!t.trim().isEmpty()) tags.add(t.trim());
                JsonArray a = new JsonArray();
                for (String t : tags) a.add(t);
                return r.json(Db.obj("tags", a));
            }
            case 32:
                return r.json(Db.obj("projects", Db.rows("SELECT " + CARD + " FROM projects p JOIN project_marks s ON s.pid = p.pid AND s.kind = 'S' "
                        + "WHERE s.uid = ? AND " + visible(me) + " ORDER BY s.timestamp DESC", me)));
            default:
                return false;
        }
    }

    private static boolean feed(Req r) throws Exception {
        if (r.op != 23) return false;
        int n = 10, off = Math.max(0, r.i(3));
        String cut = LocalDateTime.now().minusDays(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        JsonArray out = r.i(2) == 1 ? new JsonArray() : pool(r.uid, "A", ">=", cut, off, n);
        if (out.size() < n) out.addAll(pool(r.uid, "D", "<", cut, r.i(2) == 1 ? off : 0, n - out.size()));
        return r.json(Db.obj("status", "Ok", "projects", out));
    }

    /** "A" = published in the last 30 days, "D" = older */
    private static JsonArray pool(int me, String from, String cmp, String cut, int off, int n) throws Exception {
        return Db.rows("SELECT p.pid, p.uid, p.title, p.description, p.cover_link, p.stage, p.tags, p.timestamp, u.first_name, u.last_name, u.headline, "
                + "u.dp, '" + from + "' AS \"from\", " + stats(me) + " FROM projects p JOIN users u ON u.uid = p.uid WHERE " + PUBLIC + " AND p.timestamp "
                + cmp + " ? ORDER BY p.timestamp DESC, p.pid DESC LIMIT ? OFFSET ?", cut, n, off);
    }

    private static boolean create(Req r) throws Exception {
        int me = r.uid;
        String title = r.s(2).trim();
        if (!title.isEmpty() && Db.num("SELECT COUNT(*) FROM projects WHERE uid = ? AND LOWER(title) = LOWER(?)", me, title) > 0) return r.text("Exists");
        int pid = Db.insert("INSERT INTO projects (uid, title, description, cover_link, category, sub_category, stage, tags, data, status, timestamp) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", me, title, r.s(3), r.s(4), r.s(5), r.s(6), r.s(7), r.s(8), r.s(9), r.s(10).equals("P") ? "P" : "U", Db.now());
        credit(pid, me, me, "", "Creator of the project", 0);
        Uploads.claim(r.s(4));
        return r.text(String.valueOf(pid));
    }

    private static boolean update(Req r) throws Exception {
        int pid = Req.toInt(r.s(1), 0);
        if (role(pid, r.uid) > 1) return r.status(403).text("Failed");
        JsonObject old = Db.row("SELECT cover_link, status FROM projects WHERE pid = ?", pid);
        String cover = r.s(4), status = r.s(10).equals("P") ? "P" : "U";
        if (!old.get("cover_link").getAsString().equals(cover)) Req.unlink(old.get("cover_link").getAsString());
        Db.update("UPDATE projects SET title = ?, description = ?, cover_link = ?, category = ?, sub_category = ?, stage = ?, tags = ?, data = ?, status = ?"
                + (status.equals("P") && old.get("status").getAsString().equals("U") ? ", timestamp = '" + Db.now() + "'" : "") + " WHERE pid = ?",
                r.s(2).trim(), r.s(3), cover, r.s(5), r.s(6), r.s(7), r.s(8), r.s(9), status, pid);
        Uploads.claim(cover);
        if (!r.s(11).trim().isEmpty()) for (JsonElement e : new JsonParser().parse(r.s(11)).getAsJsonArray()) change(pid, r.uid, e.getAsJsonObject());
        return r.text("Success");
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /** one Change {process I/U/D, section R/C/A, id, uid, title, description, quantity, type, link} */
    private static void change(int pid, int me, JsonObject c) throws Exception {
        int id = Req.toInt(str(c, "id"), 0);
        String t = str(c, "title"), d = str(c, "description"), q = str(c, "quantity"), type = str(c, "type"), link = str(c, "link");
        switch (str(c, "section") + str(c, "process")) {
            case "RI":
                requirement(pid, t, d, q, type);
                break;
            case "RU":
                Db.update("UPDATE project_requirements SET title = ?, description = ?, quantity = ?, type = ? WHERE id = ? AND pid = ?", t, d, q, type, id, pid);
                break;
            case "AI":
                attachment(pid, t, d, q, type, link);
                break;
            case "AU":
                Db.update("UPDATE project_attachments SET title = ?, brief = ?, format = ?, type = ?, link = ? WHERE id = ? AND pid = ?", t, d, q, type, link, id, pid);
                Uploads.claim(link);
                break;
            case "AD":
                Req.unlink(Db.str("SELECT link FROM project_attachments WHERE id = ? AND pid = ? AND format <> 'Link'", id, pid));
                Db.update("DELETE FROM project_attachments WHERE id = ? AND pid = ?", id, pid);
                break;
            case "RD":
                Db.update("DELETE FROM project_requirements WHERE id = ? AND pid = ?", id, pid);
                break;
            case "CI":
                credit(pid, Req.toInt(str(c, "uid"), 0), me, t, d, Req.toInt(q, 2));
                break;
            case "CU":
                Db.update("UPDATE project_credits SET name = ?, description = ?, permission = CASE WHEN uid = (SELECT uid FROM projects WHERE pid = ?) THEN 0 ELSE ? END "
                        + "WHERE id = ? AND pid = ?", t, d, pid, Req.toInt(q, 2), id, pid);
                break;
            case "CD":
                Db.update("DELETE FROM project_credits WHERE id = ? AND pid = ? AND uid <> (SELECT uid FROM projects WHERE pid = ?)", id, pid, pid);
                break;
            default:
        }
    }

    private static void requirement(int pid, String title, String description, String quantity, String type) throws Exception {
        Db.insert("INSERT INTO project_requirements (pid, title, description, quantity, type) VALUES (?, ?, ?, ?, ?)", pid, title, description, quantity, type);
    }

    private static void attachment(int pid, String title, String brief, String format, String type, String link) throws Exception {
        Db.insert("INSERT INTO project_attachments (pid, title, brief, format, type, link) VALUES (?, ?, ?, ?, ?, ?)", pid, title, brief, format, type, link);
        Uploads.claim(link);
    }

    /** adds (or for a credited user updates) a credit; a linked contributor other than the owner gets an "NP" invite */
    private static void credit(int pid, int uid, int by, String name, String description, int permission) throws Exception {
        int owner = Db.num("SELECT uid FROM projects WHERE pid = ?", pid);
        int perm = uid == owner ? 0 : permission;
        if (uid > 0 && Db.update("UPDATE project_credits SET description = ?, permission = ? WHERE pid = ? AND uid = ?", description, perm, pid, uid) > 0) return;
        if (uid > 0 && Auth.user(uid) == null) return;
        Db.insert("INSERT INTO project_credits (pid, uid, name, description, permission, is_approved, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)",
                pid, uid, name, description, perm, uid == owner || uid == 0 ? 1 : 0, Db.now());
        if (uid != owner) Network.notify(uid, by, "NP", pid, "", "");
    }

    /** like L / save S (unique per user), view V, click K, watch W */
    private static void mark(int pid, int uid, String kind, String value) throws Exception {
        if ("LS".contains(kind) && Db.num("SELECT COUNT(*) FROM project_marks WHERE pid = ? AND uid = ? AND kind = ?", pid, uid, kind) > 0) return;
        Db.insert("INSERT INTO project_marks (pid, uid, kind, val, timestamp) VALUES (?, ?, ?, ?, ?)", pid, uid, kind, value, Db.now());
        if (kind.equals("L")) Network.notify(Db.num("SELECT uid FROM projects WHERE pid = ?", pid), uid, "LP", pid, "", "");
    }

    private static boolean post(Req r, int pid, int me) throws Exception {
        int owner = Db.num("SELECT uid FROM projects WHERE pid = ?", pid), rid = Req.toInt(r.s(3), 0);
        if (owner == 0 && r.op != 29) return r.status(404).text("Not Found");
        switch (r.op) {
            case 9:
                if (role(pid, me) > 1) return r.status(403).text("Failed");
                credit(pid, Req.toInt(r.s(2), 0), me, r.s(3), r.s(4), r.i(5));
                break;
            case 19:
                if (owner != me) return r.status(403).text("Failed");
                Req.unlink(Db.str("SELECT cover_link FROM projects WHERE pid = ?", pid));
                for (JsonElement e : Db.rows("SELECT link FROM project_attachments WHERE pid = ? AND format <> 'Link'", pid))
                    Req.unlink(e.getAsJsonObject().get("link").getAsString());
                Db.update("DELETE FROM review_likes WHERE rid IN (SELECT id FROM project_reviews WHERE pid = ?)", pid);
                for (String t : new String[]{"project_reviews", "project_marks", "project_attachments", "project_requirements", "project_credits", "projects"})
                    Db.update("DELETE FROM " + t + " WHERE pid = ?", pid);
                break;
            case 21: case 24: case 26:
                mark(pid, me, r.op == 21 ? "L" : r.op == 24 ? "S" : "V", "");
                break;
            case 22: case 25: case 33:
                Db.update("DELETE FROM project_marks WHERE pid = ? AND uid = ? AND kind = ?", pid, me, r.op == 22 ? "L" : "S");
                break;
            case 39: case 41:
                mark(pid, me, r.op == 39 ? "K" : "W", r.s(6));
                break;
            case 28: case 35: {
                String text = r.s(4).trim();
                int parent = r.op == 35 ? Db.num("SELECT id FROM project_reviews WHERE id = ? AND pid = ? AND cid = 0", rid, pid) : 0;
                if (text.isEmpty() || (r.op == 35 && parent == 0)) return r.text("Failed");
                int id = Db.insert("INSERT INTO project_reviews (pid, cid, uid, data, timestamp) VALUES (?, ?, ?, ?, ?)", pid, parent, me, text, Db.now());
                if (r.op == 28) Network.notify(owner, me, "CP", pid, String.valueOf(id), "");
                else Network.notify(Db.num("SELECT uid FROM project_reviews WHERE id = ?", parent), me, "RC", pid, String.valueOf(parent), "");
                return r.text("Success" + id);
            }
            case 29: {
                JsonObject v = Db.row("SELECT v.uid, p.uid AS owner FROM project_reviews v JOIN projects p ON p.pid = v.pid WHERE v.id = ?", pid);
                if (v == null) return r.status(404).text("Not Found");
                if (v.get("uid").getAsInt() != me && v.get("owner").getAsInt() != me) return r.status(403).text("Failed");
                Db.update("DELETE FROM review_likes WHERE rid IN (SELECT id FROM project_reviews WHERE id = ? OR cid = ?)", pid, pid);
                Db.update("DELETE FROM project_reviews WHERE id = ? OR cid = ?", pid, pid);
                break;
            }
            case 30: {
                int author = Db.num("SELECT uid FROM project_reviews WHERE id = ? AND pid = ?", rid, pid);
                if (author == 0) return r.status(404).text("Not Found");
                if (Db.num("SELECT COUNT(*) FROM review_likes WHERE rid = ? AND uid = ?", rid, me) == 0) {
                    Db.insert("INSERT INTO review_likes (rid, uid, timestamp) VALUES (?, ?, ?)", rid, me, Db.now());
                    Network.notify(author, me, "LC", pid, String.valueOf(rid), "");
                }
                break;
            }
            case 31:
                Db.update("DELETE FROM review_likes WHERE rid = ? AND uid = ?", rid, me);
                break;
            case 36:
                if (owner != me || !r.s(3).matches("[012]")) return r.status(403).text("Failed");
                Db.update("UPDATE projects SET privacy = ? WHERE pid = ?", r.i(3), pid);
                break;
            case 37:
                if (owner == me || Db.update("DELETE FROM project_credits WHERE pid = ? AND uid = ?", pid, me) == 0) return r.status(404).text("Not Found");
                break;
            case 42:
                if (Db.update("UPDATE project_credits SET is_approved = 1 WHERE pid = ? AND uid = ?", pid, me) == 0) return r.status(404).text("Not Found");
                break;
            default:
                return false;
        }
        return r.text("Success");
    }
}
