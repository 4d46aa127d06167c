// Part of the stand-in server for local runs and tests.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** getCV, updateBasicInfo, updateContactDetails, updateCVExtra, updateCVExtras */
public final class Cv {
    private static final String EXTRA = "SELECT id, title, logo, institute, board, from_time, to_time, marks, m_marks, description, type, visibility "
            + "FROM cv_extras WHERE uid = ?";

    static boolean handle(Req r) throws Exception {
        switch (r.method) {
            case "getCV":
                return getCv(r);
            case "updateBasicInfo":
                return basicInfo(r);
            case "updateContactDetails":
                if (r.uid == 0) return r.status(401).text("Failed");
                ensure(r.uid);
                Db.update("UPDATE cv SET name = ?, email = ?, contact = ?, show_profile = ?, p_address = ?, c_address = ? WHERE uid = ?",
                        r.s(1).trim(), r.s(2), r.s(3), r.i(4) == 0 ? 0 : 1, r.s(5), r.s(6), r.uid);
                return r.text("Success");
            case "updateCVExtra":
                return updateExtra(r);
            case "updateCVExtras":
                return updateExtras(r);
            default:
                return false;
        }
    }

    private static void ensure(int uid) throws Exception {
        if (Db.num("SELECT COUNT(*) FROM cv WHERE uid = ?", uid) == 0)
            Db.update("INSERT INTO cv (uid, name, email, contact, show_profile) SELECT uid, TRIM(CONCAT(first_name, ' ', last_name)), "
                    + "CONCAT(email, '~1'), CONCAT(contact, '~0'), 1 FROM users WHERE uid = ?", uid);
    }

    /** cv extras of a user (filter = extra SQL, e.g. " AND type = ?"), each with attachments[] */
    private static JsonArray extras(int uid, String filter, Object... args) throws Exception {
        Object[] p = new Object[args.length + 1];
        p[0] = uid;
        System.arraycopy(args, 0, p, 1, args.length);
        JsonArray a = Db.rows(EXTRA + filter + " ORDER BY position DESC, id DESC", p);
        for (JsonElement e : a) {
            JsonObject x = e.getAsJsonObject();
            x.add("attachments", Db.rows("SELECT id, CAST(cve_id AS VARCHAR) AS cve_id, title, link FROM cv_attachments WHERE cve_id = ? ORDER BY id",
                    x.get("id").getAsInt()));
        }
        return a;
    }

    private static boolean getCv(Req r) throws Exception {
        JsonObject u = Db.row("SELECT uid FROM users WHERE username = ?", r.s(1));
        int uid = u != null ? u.get("uid").getAsInt() : Req.toInt(r.s(1), 0);
        if (Db.num("SELECT COUNT(*) FROM users WHERE uid = ?", uid) == 0) return r.status(404).text("Not Found");
        boolean stored = Db.num("SELECT COUNT(*) FROM cv WHERE uid = ?", uid) > 0;
        ensure(uid);
        JsonObject cv = Db.row("SELECT name, gender, dob, m_status, blood, email, contact, summary, p_address, c_address, hobbies, show_profile "
                + "FROM cv WHERE uid = ?", uid);
        if (!stored) Db.update("DELETE FROM cv WHERE uid = ?", uid);
        JsonArray skills = Db.rows("SELECT sid, title FROM skills WHERE uid = ? ORDER BY rank, sid", uid);
        return r.json(Db.obj("cv", cv, "cv_extras", extras(uid, uid == r.uid ? "" : " AND visibility = 1"), "skills", skills));
    }

    private static boolean basicInfo(Req r) throws Exception {
        if (r.uid == 0) return r.status(401).text("Failed");
        if (r.op == 1 || r.op == 8) ensure(r.uid);
        switch (r.op) {
            case 1:
                Db.update("UPDATE cv SET name = ?, gender = ?, m_status = ?, dob = ?, blood = ?, summary = ? WHERE uid = ?",
                        r.s(1).trim(), r.s(2), r.s(3), r.s(4), r.s(5), r.s(6), r.uid);
                return r.text("Success");
            case 6: {
                String title = r.s(1).trim();
                if (title.isEmpty()) return r.status(400).text("Failed");
                JsonObject old = Db.row("SELECT sid FROM skills WHERE uid = ? AND LOWER(title) = LOWER(?)", r.uid, title);
                return r.text(old != null ? old.get("sid").getAsString()
                        : String.valueOf(Db.insert("INSERT INTO skills (uid, title, rank) VALUES (?, ?, ?)", r.uid, title, Req.toInt(r.s(6), 0))));
            }
            case 8:
                Db.update("UPDATE cv SET hobbies = ? WHERE uid = ?", r.s(7).trim(), r.uid);
                return r.text("Success");
            case 9:
                for (JsonElement e : Db.rows("SELECT name FROM files WHERE uid = ? AND kind = 'cv'", r.uid))
                    Uploads.unlinkOwned(r.uid, e.getAsJsonObject().get("name").getAsString());
                return r.text("Success");
            default:
                return false;
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static boolean updateExtra(Req r) throws Exception {
        if (r.uid == 0) return r.status(401).text("Failed");
        int id = Req.toInt(r.s(1), 0);
        Object[] v = {r.s(2).trim(), r.s(3), r.s(4).trim(), r.s(5).trim(), r.s(6), r.s(7), r.s(8).trim(), r.s(9).trim(), r.s(10).trim(), r.s(11)};
        if (r.s(1).trim().isEmpty()) {
            Object[] p = new Object[12];
            p[0] = r.uid;
            System.arraycopy(v, 0, p, 1, 10);
            p[11] = r.uid;
            id = Db.insert("INSERT INTO cv_extras (uid, title, logo, institute, board, from_time, to_time, marks, m_marks, description, type, position) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, (SELECT COALESCE(MAX(position), 0) + 1 FROM cv_extras WHERE uid = ?))", p);
        } else {
            JsonObject old = Db.row("SELECT logo FROM cv_extras WHERE id = ? AND uid = ?", id, r.uid);
            if (old == null) return r.status(404).text("Not Found");
            if (!old.get("logo").getAsString().equals(r.s(3))) Req.unlink(old.get("logo").getAsString());
            Object[] p = new Object[12];
            System.arraycopy(v, 0, p, 0, 10);
            p[10] = id;
            p[11] = r.uid;
            Db.update("UPDATE cv_extras SET title = ?, logo = ?, institute = ?, board = ?, from_time = ?, to_time = ?, marks = ?, m_marks = ?, "
                    + "description = ?, type = ? WHERE id = ? AND uid = ?", p);
        }
        Uploads.claim(r.s(3));
        JsonArray list = r.s(12).trim().isEmpty() ? new JsonArray() : new JsonParser().parse(r.s(12)).getAsJsonArray();
        StringBuilder keep = new StringBuilder("0");
        for (JsonElement e : list) {
            JsonObject a = e.getAsJsonObject();
            int aid = a.has("id") ? a.get("id").getAsInt() : 0;
            if (aid != 0 && Db.update("UPDATE cv_attachments SET title = ?, link = ? WHERE id = ? AND cve_id = ?", str(a, "title"), str(a, "link"), aid, id) > 0)
                keep.append(',').append(aid);
            else if (!str(a, "link").isEmpty())
                keep.append(',').append(Db.insert("INSERT INTO cv_attachments (cve_id, title, link) VALUES (?, ?, ?)", id, str(a, "title"), str(a, "link")));
            Uploads.claim(str(a, "link"));
        }
        for (JsonElement e : Db.rows("SELECT link FROM cv_attachments WHERE cve_id = ? AND id NOT IN (" + keep + ")", id))
            Req.unlink(e.getAsJsonObject().get("link").getAsString());
        Db.update("DELETE FROM cv_attachments WHERE cve_id = ? AND id NOT IN (" + keep + ")", id);
        return r.json(Db.obj("cve_id", id, "logo", Db.str("SELECT logo FROM cv_extras WHERE id = ?", id),
                "attachments", Db.rows("SELECT id, CAST(cve_id AS VARCHAR) AS cve_id, title, link FROM cv_attachments WHERE cve_id = ? ORDER BY id", id)));
    }

    private static void deleteExtra(int uid, int id) throws Exception {
        JsonObject x = Db.row("SELECT logo FROM cv_extras WHERE id = ? AND uid = ?", id, uid);
        if (x == null) return;
        Req.unlink(x.get("logo").getAsString());
        for (JsonElement e : Db.rows("SELECT link FROM cv_attachments WHERE cve_id = ?", id)) Req.unlink(e.getAsJsonObject().get("link").getAsString());
        Db.update("DELETE FROM cv_attachments WHERE cve_id = ?", id);
        Db.update("DELETE FROM cv_extras WHERE id = ?", id);
    }

    private static boolean updateExtras(Req r) throws Exception {
        if (r.uid == 0) return r.status(401).text("Failed");
        JsonArray changes = r.s(1).trim().isEmpty() ? new JsonArray() : new JsonParser().parse(r.s(1)).getAsJsonArray();
        JsonArray list = r.s(2).trim().isEmpty() ? new JsonArray() : new JsonParser().parse(r.s(2)).getAsJsonArray();
        if (r.op == 7) {
            for (JsonElement e : changes) {
                JsonObject c = e.getAsJsonObject();
                if (!str(c, "process").isEmpty()) continue;
                int sid = c.has("id") ? c.get("id").getAsInt() : 0;
                if (sid == 0) sid = Db.num("SELECT sid FROM skills WHERE uid = ? AND title = ?", r.uid, str(c, "title"));
                Profile.deleteSkill(r.uid, sid);
            }
            int pos = 0;
            for (JsonElement e : list) {
                JsonObject s = e.getAsJsonObject();
                Db.update("UPDATE skills SET rank = ? WHERE sid = ? AND uid = ?", s.has("isEndorsed") ? s.get("isEndorsed").getAsInt() : pos,
                        s.has("sid") ? s.get("sid").getAsInt() : 0, r.uid);
                pos++;
            }
            return r.text("Success");
        }
        if (r.op != 5) return false;
        String type = null;
        for (JsonElement e : list) if (type == null) type = str(e.getAsJsonObject(), "type");
        for (JsonElement e : changes) {
            JsonObject c = e.getAsJsonObject();
            int id = c.has("id") ? c.get("id").getAsInt() : 0;
            String p = str(c, "process");
            if (type == null || type.isEmpty()) type = Db.str("SELECT type FROM cv_extras WHERE id = ? AND uid = ?", id, r.uid);
            if (p.equals("R")) deleteExtra(r.uid, id);
            else if (p.equals("0") || p.equals("1")) Db.update("UPDATE cv_extras SET visibility = ? WHERE id = ? AND uid = ?", Integer.parseInt(p), id, r.uid);
        }
        for (int i = 0; i < list.size(); i++) {
            JsonObject x = list.get(i).getAsJsonObject();
            Db.update("UPDATE cv_extras SET position = ? WHERE id = ? AND uid = ?", i, x.has("id") ? x.get("id").getAsInt() : 0, r.uid);
        }
        return r.json(Db.obj("cv_extras", type == null ? new JsonArray() : extras(r.uid, " AND type = ?", type)));
    }
}
