// Part of the stand-in server for local runs and tests.
package stub;

import com.google.gson.JsonObject;

/** getUsers (lists 0-10, 18), getNetworkStats, updateNetworkStats, acceptInvitation, updateSuggestion; shared user/notification helpers */
public final class Network {
    /** the user keys the list screens read (callers add u.cid under their key) */
    static final String USER = "u.uid, u.first_name, u.last_name, u.email, u.dp, u.college_name, u.headline, u.fcm_token, u.type, u.username";

    static boolean handle(Req r) throws Exception {
        if (!r.method.matches("getUsers|getNetworkStats|updateNetworkStats|acceptInvitation|updateSuggestion")) return false;
        if (r.uid == 0) return r.status(401).text("Failed");
        switch (r.method) {
            case "getUsers":
                return users(r);
            case "getNetworkStats":
                return stats(r);
            case "updateNetworkStats":
                return r.text(update(r.uid, Req.toInt(r.s(1), 0), r.op));
            case "acceptInvitation": {
                if (Db.update("UPDATE notifications SET is_seen = 2 WHERE uid = ? AND type = 'JI' AND from_user = ?", r.uid, r.s(1)) == 0)
                    return r.status(404).text("Not Found");
                if (Db.num("SELECT COUNT(*) FROM notifications WHERE uid = ? AND type = 'JA' AND from_user = ?", Req.toInt(r.s(1), 0), String.valueOf(r.uid)) == 0)
                    notify(Req.toInt(r.s(1), 0), r.uid, "JA", "", "", r.s(2));
                return r.text("Success");
            }
            default:
                Db.update("UPDATE suggestions SET status = ? WHERE rid = ? AND uid = ?", r.i(2) == 1 ? 1 : 2, r.i(1), r.uid);
                return r.text("Success");
        }
    }

    /** SQL condition: users a and b (SQL expressions) are connected */
    static String linked(Object a, Object b) {
        return "EXISTS (SELECT 1 FROM connections k WHERE k.status = 'C' AND ((k.from_uid = " + a + " AND k.to_uid = " + b
                + ") OR (k.from_uid = " + b + " AND k.to_uid = " + a + ")))";
    }

    /** SQL expression: number of connections users a and b share */
    static String mutual(Object a, Object b) {
        return "(SELECT COUNT(*) FROM users w WHERE " + linked(a, "w.uid") + " AND " + linked(b, "w.uid") + ")";
    }

    /** adds a notifications row for user `to` (nothing for oneself); title "" shows the sender's name */
    static void notify(int to, int from, String type, Object pid, String cid, String title) throws Exception {
        if (to > 0 && to != from) Db.insert("INSERT INTO notifications (uid, from_user, type, pid, cid, title, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)",
                to, String.valueOf(from), type, String.valueOf(pid), cid, title, Db.now());
    }

    private static boolean users(Req r) throws Exception {
        int me = r.uid, list = r.i(3), id = Req.toInt(r.s(4), 0);
        String other = "CASE WHEN c.from_uid = %d THEN c.to_uid ELSE c.from_uid END", extra = "", q;
        switch (list) {
            case 0: case 1: case 2: case 6:
                int of = list == 6 ? id : me;
                q = "connections c JOIN users u ON u.uid = " + String.format(other, of) + " WHERE c.status = 'C' AND " + of
                        + " IN (c.from_uid, c.to_uid) ORDER BY " + (list == 1 ? "u.first_name, u.last_name" : list == 2 ? "u.last_name, u.first_name" : "c.timestamp DESC");
                break;
            case 3: case 4: case 5:
                extra = ", " + mutual(me, "u.uid") + " AS mutual_count";
                q = "connections c JOIN users u ON u.uid = c.from_uid WHERE c.status = 'I' AND c.to_uid = " + me + " ORDER BY "
                        + (list == 3 ? "c.timestamp DESC" : list == 4 ? "mutual_count DESC, c.timestamp DESC" : "u.first_name, u.last_name");
                break;
            case 7:
                extra = ", v.timestamp";
                q = "views v JOIN users u ON u.uid = v.viewer WHERE v.viewed = " + me + " ORDER BY v.timestamp DESC";
                break;
            case 8:
                q = "users u WHERE " + linked(me, "u.uid") + " AND " + linked(id, "u.uid") + " ORDER BY u.first_name";
                break;
            case 9:
                extra = ", e.timestamp";
                q = "endorsements e JOIN users u ON u.uid = e.uid WHERE e.sid = " + id + " ORDER BY e.timestamp DESC";
                break;
            case 10:
                extra = ", m.timestamp";
                q = "project_marks m JOIN users u ON u.uid = m.uid WHERE m.kind = 'L' AND m.pid = " + id + " ORDER BY m.timestamp DESC";
                break;
            case 18:
                suggest(me);
                extra = ", s.rid, CASE WHEN " + linked(me, "u.uid") + " THEN 1 ELSE 0 END AS is_connection, CASE WHEN EXISTS (SELECT 1 FROM connections c "
                        + "WHERE c.from_uid = " + me + " AND c.to_uid = u.uid AND c.status = 'I') THEN 1 ELSE 0 END AS is_sent";
                q = "suggestions s JOIN users u ON u.uid = s.suggested WHERE s.uid = " + me + " AND s.status = 0 ORDER BY s.rid";
                break;
            default:
                return false;
        }
        int limit = r.i(1) > 0 ? r.i(1) : list == 9 ? 9 : list == 18 ? 10 : 20;
        return r.json(Db.obj("users", Db.rows("SELECT " + USER + ", u.cid AS college" + extra + " FROM " + q + " LIMIT ? OFFSET ?",
                limit, Math.max(0, r.i(2)))));
    }

    /** keeps up to 10 pending suggestions: people not yet linked to me, same college first */
    private static void suggest(int me) throws Exception {
        int n = 10 - Db.num("SELECT COUNT(*) FROM suggestions WHERE uid = ? AND status = 0", me);
        if (n > 0) Db.update("INSERT INTO suggestions (uid, suggested, timestamp) SELECT " + me + ", u.uid, ? FROM users u WHERE u.uid <> " + me
                + " AND NOT EXISTS (SELECT 1 FROM connections c WHERE (c.from_uid = " + me + " AND c.to_uid = u.uid) OR (c.from_uid = u.uid AND c.to_uid = "
                + me + ")) AND NOT EXISTS (SELECT 1 FROM suggestions s WHERE s.uid = " + me + " AND s.suggested = u.uid) "
                + "ORDER BY CASE WHEN u.cid = (SELECT cid FROM users WHERE uid = " + me + ") THEN 0 ELSE 1 END, u.uid LIMIT ?", Db.now(), n);
    }

    private static boolean stats(Req r) throws Exception {
        int me = r.uid;
        String sel = "SELECT %s AS \"user\", timestamp FROM %s ORDER BY timestamp DESC";
        switch (r.op) {
            case 17:
                return r.json(Db.obj("connections", Db.rows(String.format(sel, "CASE WHEN from_uid = " + me + " THEN to_uid ELSE from_uid END",
                        "connections WHERE status = 'C' AND " + me + " IN (from_uid, to_uid)"))));
            case 18:
                return r.json(Db.obj("invites", Db.rows(String.format(sel, "from_uid", "connections WHERE status = 'I' AND to_uid = " + me))));
            case 19:
                return r.json(Db.obj("views", Db.rows(String.format(sel, "viewer", "views WHERE viewed = " + me))));
            case 20:
                return r.json(Db.obj("sent_invites", Db.rows(String.format(sel, "to_uid", "connections WHERE status = 'I' AND from_uid = " + me))));
            case 23:
                return r.json(Db.obj("skills", Profile.skills(me, me)));
            default:
                return false;
        }
    }

    /** updateNetworkStats: the answer text the callers compare; 2 also ignores a message request (ActivityChats) */
    private static String update(int me, int to, int op) throws Exception {
        String pair = "((from_uid = ? AND to_uid = ?) OR (from_uid = ? AND to_uid = ?))";
        switch (op) {
            case 1:
                if (Db.update("UPDATE connections SET status = 'C', timestamp = ? WHERE from_uid = ? AND to_uid = ? AND status = 'I'", Db.now(), to, me) > 0) {
                    notify(to, me, "CA", "", "", "");
                    return "Success";
                }
                return Db.num("SELECT COUNT(*) FROM connections WHERE status = 'C' AND " + pair, me, to, to, me) > 0 ? "Success" : "Revoked";
            case 2:
                int chat = Db.update("UPDATE chats SET state = 'I' WHERE uid = ? AND other = ? AND state = 'R'", me, to);
                return Db.update("DELETE FROM connections WHERE from_uid = ? AND to_uid = ? AND status = 'I'", to, me) + chat > 0 ? "Success" : "Revoked";
            case 3:
                return Db.update("DELETE FROM connections WHERE status = 'C' AND " + pair, me, to, to, me) > 0 ? "Success" : "Revoked";
            case 4: {
                if (to == me || Auth.user(to) == null) return "Failed";
                JsonObject c = Db.row("SELECT from_uid, status FROM connections WHERE " + pair, me, to, to, me);
                if (c == null) {
                    Db.insert("INSERT INTO connections (from_uid, to_uid, status, timestamp) VALUES (?, ?, 'I', ?)", me, to, Db.now());
                    notify(to, me, "NI", "", String.valueOf(Db.num("SELECT " + mutual(me, to))), "");
                    return "Invitation Sent";
                }
                if (c.get("status").getAsString().equals("C")) return "Already connected";
                if (c.get("from_uid").getAsInt() == me) return "Already sent";
                return update(me, to, 1);
            }
            case 5:
                if (to != me && Auth.user(to) != null) {
                    if (Db.update("DELETE FROM views WHERE viewer = ? AND viewed = ?", me, to) == 0) notify(to, me, "PV", "", "", "");
                    Db.insert("INSERT INTO views (viewer, viewed, timestamp) VALUES (?, ?, ?)", me, to, Db.now());
                }
                return "Success";
            case 6:
                if (Db.update("DELETE FROM connections WHERE from_uid = ? AND to_uid = ? AND status = 'I'", me, to) == 0) return "Already cancelled";
                Db.update("DELETE FROM notifications WHERE uid = ? AND from_user = ? AND type = 'NI' AND is_seen < 2", to, String.valueOf(me));
                return "Success";
            case 8: {
                JsonObject s = Db.row("SELECT uid, title FROM skills WHERE sid = ?", to);
                if (s == null || s.get("uid").getAsInt() == me) return "Failed";
                if (Db.num("SELECT COUNT(*) FROM endorsements WHERE sid = ? AND uid = ?", to, me) == 0) {
                    Db.insert("INSERT INTO endorsements (sid, uid, timestamp) VALUES (?, ?, ?)", to, me, Db.now());
                    Db.update("INSERT INTO notifications (uid, from_user, type, details, timestamp) VALUES (?, ?, 'SE', ?, ?)",
                            s.get("uid").getAsInt(), String.valueOf(me), s.get("title").getAsString(), Db.now());
                }
                return "Success";
            }
            case 9:
                Db.update("DELETE FROM endorsements WHERE sid = ? AND uid = ?", to, me);
                return "Success";
            default:
                return "Failed";
        }
    }
}
