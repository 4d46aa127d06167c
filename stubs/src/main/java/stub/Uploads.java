// Part of the stand-in server for local runs and tests.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** college content (papers 1, faculty 3, committees 4, notices 5, gallery 6, docs 8) and plain file uploads */
public final class Uploads {
    private static final int MAX = 5 * 1024 * 1024;
    private static final String F = "field_1, field_2, field_3, field_4, field_5, field_6, field_7, field_8, field_9, field_10";

    static boolean handle(Req r) throws Exception {
        switch (r.method) {
            case "getFaculty":
                return r.json(Db.obj("faculties", Db.rows("SELECT id, field_2 AS sql_id, field_8 AS branch, field_1 AS name, field_5 AS designation, "
                        + "field_6 AS email, field_7 AS contact, field_3 AS link FROM uploads WHERE type = 3 AND cid = ? AND status <> 2 ORDER BY field_1", r.i(1))));
            case "getAllSubjects":
                return r.json(Db.obj("subjects", Db.rows("SELECT subjects FROM subjects WHERE cid = ? ORDER BY id", r.i(1))));
            case "getDocs":
                return getDocs(r);
            case "getUploads":
                if (r.op == 4 || r.op == 6)
                    return r.json(Db.obj("uploads", Db.rows("SELECT id, type, status, " + F + ", i_field_1, i_field_2 FROM uploads WHERE type = ? "
                            + "AND cid = ? AND status <> 2 ORDER BY id DESC", r.op, r.i(1))));
                return r.json(Db.obj("uploads", Db.rows("SELECT id, type, status, " + F + ", i_field_1, i_field_2 FROM uploads WHERE uid = ? "
                        + "ORDER BY id DESC", me(r, r.s(1)))));
            case "insertDoc": {
                int uid = me(r, r.s(2));
                if (uid == 0 || r.s(3).trim().isEmpty()) return r.status(400).text("Failed");
                claim(r.s(5));
                return r.text(String.valueOf(add(8, uid, r.i(1), r.s(3).trim(), String.valueOf(uid), r.s(5), r.s(7).isEmpty() ? Db.now() : r.s(7),
                        r.s(4).trim(), r.s(6))));
            }
            case "insertPaper":
                return insertPaper(r);
            case "insertFaculty":
                return insertFaculty(r);
            case "insertCommittee":
                return insertCommittee(r);
            case "insertNotice":
                return insertNotice(r);
            case "insertGallery": {
                int uid = me(r, r.s(2));
                String url = Req.save(r.file("file"));
                if (uid == 0 || url == null) return r.text("Error");
                return r.text(add(6, uid, r.i(1), "", name(uid), url, ts(r.s(5))) + "~" + url);
            }
            case "deleteItem":
                return deleteItem(r);
            case "uploadFile":
            case "uploadAttachment":
            case "uploadCVFile":
                return upload(r);
            case "unlinkFile":
            case "unlinkFiles":
                return unlink(r);
            default:
                return false;
        }
    }

    /** the caller from the JWT, else the explicit sql id argument */
    static int me(Req r, String sqlId) {
        return r.uid != 0 ? r.uid : Req.toInt(sqlId, 0);
    }

    private static String ts(String s) {
        return s == null || s.trim().isEmpty() ? Db.now() : s.trim();
    }

    private static String name(int uid) throws Exception {
        String n = Db.str("SELECT TRIM(CONCAT(first_name, ' ', last_name)) FROM users WHERE uid = ?", uid);
        return n == null ? "" : n;
    }

    /** inserts an upload row with field_1.. in order; returns its id */
    private static int add(int type, int uid, int cid, String... f) throws Exception {
        Object[] p = new Object[13];
        p[0] = type;
        p[1] = uid;
        p[2] = cid;
        for (int i = 0; i < 10; i++) p[3 + i] = i < f.length && f[i] != null ? f[i] : "";
        return Db.insert("INSERT INTO uploads (type, uid, cid, " + F + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", p);
    }

    /** an editable upload of the caller or null */
    private static JsonObject mine(Req r, int id, int type, String sqlId) throws Exception {
        return Db.row("SELECT * FROM uploads WHERE id = ? AND type = ? AND uid = ?", id, type, me(r, sqlId));
    }

    /** the new file part stored (old file deleted), else keepUrl (old file deleted when it differs) */
    private static String replace(Req.FilePart part, String oldUrl, String keepUrl) throws Exception {
        if (part == null && oldUrl.equals(keepUrl)) return keepUrl;
        Req.unlink(oldUrl);
        if (part == null) return keepUrl;
        return Req.save(part);
    }

    private static boolean insertPaper(Req r) throws Exception {
        Req.FilePart part = r.file("file");
        if (r.i(11) == 0) {
            int uid = me(r, r.s(5));
            String url = Req.save(part);
            if (uid == 0 || url == null || r.s(4).trim().isEmpty()) return r.text("Error");
            int id = add(1, uid, r.i(3), r.s(4).trim(), Db.str("SELECT first_name FROM users WHERE uid = ?", uid), url, ts(r.s(8)));
            Db.update("UPDATE uploads SET i_field_1 = ?, i_field_2 = ? WHERE id = ?", r.i(9), r.i(10), id);
            return r.text(id + "~" + url);
        }
        JsonObject u = mine(r, r.i(1), 1, r.s(5));
        if (u == null) return r.text("Error");
        String url = replace(part, u.get("field_3").getAsString(), u.get("field_3").getAsString());
        Db.update("UPDATE uploads SET field_1 = ?, field_3 = ?, field_4 = ?, i_field_1 = ?, i_field_2 = ?, status = 0 WHERE id = ?",
                r.s(4).trim(), url, ts(r.s(8)), r.i(9), r.i(10), r.i(1));
        return r.text(url);
    }

    private static boolean insertFaculty(Req r) throws Exception {
        Req.FilePart part = r.file("file");
        if (r.i(14) == 0) {
            int uid = me(r, r.s(1));
            if (uid == 0 || r.s(6).trim().isEmpty()) return r.text("Error");
            String url = part == null ? r.s(7) : Req.save(part);
            int id = add(3, uid, r.i(5), r.s(6).trim(), String.valueOf(uid), url, ts(r.s(9)), r.s(11).trim(), r.s(12).trim(), r.s(13).trim(), r.s(10));
            Db.update("UPDATE colleges SET fversion = fversion + 1 WHERE cid = ?", r.i(5));
            return r.text(id + "~" + url);
        }
        JsonObject u = mine(r, r.i(2), 3, r.s(1));
        if (u == null) return r.status(404).text("Error");
        String url = replace(part, u.get("field_3").getAsString(), r.s(7));
        Db.update("UPDATE uploads SET field_1 = ?, field_3 = ?, field_4 = ?, field_5 = ?, field_6 = ?, field_7 = ?, field_8 = ?, status = 0 WHERE id = ?",
                r.s(6).trim(), url, ts(r.s(9)), r.s(11).trim(), r.s(12).trim(), r.s(13).trim(), r.s(10), r.i(2));
        Db.update("UPDATE colleges SET fversion = fversion + 1 WHERE cid = ?", u.get("cid").getAsInt());
        return r.text(url);
    }

    private static boolean insertCommittee(Req r) throws Exception {
        Req.FilePart logo = r.file("logo"), cover = r.file("cover");
        if (r.i(17) == 0) {
            int uid = me(r, r.s(1));
            if (uid == 0 || r.s(6).trim().isEmpty()) return r.text("Error");
            String l = logo == null ? r.s(7) : Req.save(logo), c = cover == null ? r.s(11) : Req.save(cover);
            int id = add(4, uid, r.i(5), r.s(6).trim(), String.valueOf(uid), l, ts(r.s(9)), r.s(10).trim(), c, r.s(13).trim(), r.s(14).trim(),
                    r.s(15).trim(), r.s(16).trim());
            return r.text(id + "~" + l + "~" + c);
        }
        JsonObject u = mine(r, r.i(2), 4, r.s(1));
        if (u == null) return r.text("Error");
        String l = replace(logo, u.get("field_3").getAsString(), r.s(7)), c = replace(cover, u.get("field_6").getAsString(), r.s(11));
        Db.update("UPDATE uploads SET field_1 = ?, field_3 = ?, field_4 = ?, field_5 = ?, field_6 = ?, field_7 = ?, field_8 = ?, field_9 = ?, "
                        + "field_10 = ?, status = 0 WHERE id = ?", r.s(6).trim(), l, ts(r.s(9)), r.s(10).trim(), c, r.s(13).trim(), r.s(14).trim(),
                r.s(15).trim(), r.s(16).trim(), r.i(2));
        return r.text(l + "~" + c);
    }

    private static boolean insertNotice(Req r) throws Exception {
        Req.FilePart part = r.file("file");
        if (r.i(10) == 0) {
            int uid = me(r, r.s(4));
            if (uid == 0 || r.s(3).trim().isEmpty()) return r.text("Error");
            String url = part == null ? r.s(6) : Req.save(part);
            return r.text(add(5, uid, r.i(2), r.s(3).trim(), String.valueOf(uid), url, ts(r.s(8)), r.s(9).trim()) + "~" + url);
        }
        JsonObject u = mine(r, r.i(1), 5, r.s(4));
        if (u == null) return r.status(404).text("Error");
        String url = replace(part, u.get("field_3").getAsString(), r.s(6));
        Db.update("UPDATE uploads SET field_1 = ?, field_3 = ?, field_4 = ?, field_5 = ?, status = 0 WHERE id = ?",
                r.s(3).trim(), url, ts(r.s(8)), r.s(9).trim(), r.i(1));
        return r.text(url);
    }

    private static boolean getDocs(Req r) throws Exception {
        String bs = r.s(2).trim();
        String abbr = bs.replaceAll("\\d+$", ""), sem = bs.substring(abbr.length());
        JsonArray out = new JsonArray();
        for (JsonElement e : Db.rows("SELECT id, uid, field_1 AS title, field_5 AS description, field_3 AS files, field_6 AS visibility, "
                + "field_4 AS timestamp FROM uploads WHERE type = 8 AND cid = ? AND status <> 2 ORDER BY id DESC", r.i(1))) {
            JsonObject d = e.getAsJsonObject();
            boolean ok = d.remove("uid").getAsInt() == r.uid;
            for (String code : d.get("visibility").getAsString().split("~"))
                ok |= code.equals("AA") || (!sem.isEmpty() && (code.equals("A" + sem) || code.equals(abbr + sem)))
                        || (!abbr.isEmpty() && !sem.isEmpty() && code.equals(abbr + "A"));
            if (ok) out.add(d);
        }
        return r.json(Db.obj("docs", out));
    }

    private static boolean deleteItem(Req r) throws Exception {
        JsonObject u = Db.row("SELECT type, cid, field_3 FROM uploads WHERE id = ? AND uid = ?", r.i(1), r.uid);
        if (u == null) return r.text("Not Found");
        Db.update("DELETE FROM uploads WHERE id = ?", r.i(1));
        for (String f : u.get("field_3").getAsString().split("!`~")) Req.unlink(f);
        Req.unlink(r.s(3));
        if (u.get("type").getAsInt() == 3) Db.update("UPDATE colleges SET fversion = fversion + 1 WHERE cid = ?", u.get("cid").getAsInt());
        return r.text("Success");
    }

    private static boolean upload(Req r) throws Exception {
        Req.FilePart p = r.file("file");
        if (r.uid == 0 || p == null || p.data.length == 0 || p.data.length > MAX) return r.text("Failed");
        String url = Req.save(p);
        Db.update("INSERT INTO files (name, uid, kind, timestamp) VALUES (?, ?, ?, ?)", url.substring(Req.UPLOAD_URL.length()), r.uid,
                r.method.equals("uploadCVFile") ? "cv" : r.method.equals("uploadAttachment") ? "doc" : "project", Db.now());
        return r.text(url);
    }

    /** marks loose uploads whose names occur in text as used, so unlinkFile/cleanup no longer delete them */
    public static void claim(String text) throws Exception {
        if (text != null && !text.isEmpty()) Db.update("DELETE FROM files WHERE LOCATE(name, ?) > 0", text);
    }

    /** deletes the caller's loose uploads (uploadFile/uploadAttachment/uploadCVFile) by name */
    static void unlinkOwned(int uid, String name) throws Exception {
        name = name.substring(name.lastIndexOf('/') + 1);
        if (Db.update("DELETE FROM files WHERE name = ? AND uid = ?", name, uid) > 0) Req.unlink(name);
    }

    private static boolean unlink(Req r) throws Exception {
        if (r.uid == 0) return r.status(401).text("Failed");
        String data = r.s(1).trim();
        if (r.op == 1 || r.op == 12) {
            if (!data.isEmpty()) for (JsonElement e : new JsonParser().parse(data).getAsJsonArray()) unlinkOwned(r.uid, e.getAsString());
        } else if (r.op == 38 || r.op == 40) {
            for (String pid : data.split("~"))
                if (!pid.isEmpty()) Db.insert("INSERT INTO project_events (uid, pid, kind, timestamp) VALUES (?, ?, ?, ?)", r.uid, pid,
                        r.op == 38 ? "I" : "S", Db.now());
        } else if (r.op != 6) return false;
        return r.text("Success");
    }
}
