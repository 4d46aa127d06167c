// Part of the stand-in server for local runs and tests.
package stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ExceptionListenerAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** getChats, getMessage(s), insertMessage(Request), updateMessageStatus, updateBlockedChat and the socket.io relay; text is stored as sent */
public final class Chat {
    private static final Map<Integer, SocketIOClient> ONLINE = new ConcurrentHashMap<>();
    private static final String MESSAGE = "SELECT mid, from_user, to_user, data, link, timestamp, status FROM messages ";
    private static final String OPEN = "SELECT COUNT(*) FROM chats WHERE uid = ? AND other = ? AND state = 'C'";

    static boolean handle(Req r) throws Exception {
        if (!r.method.matches("getChats|getMessages?|insertMessage(Request)?|updateMessageStatus|updateBlockedChat")) return false;
        int me = r.uid, to = Req.toInt(r.s(2), 0);
        if (me == 0) return r.status(401).text("Failed");
        switch (r.method) {
            case "getChats":
                return chats(r, me);
            case "getMessage": {
                JsonObject m = Db.row(MESSAGE + "WHERE mid = ? AND ? IN (from_user, to_user)", r.s(1), me);
                return m == null ? r.status(404).text("Not Found") : r.json(Db.obj("message", m));
            }
            case "getMessages":
                return r.json(Db.obj("messages", Db.rows(MESSAGE + (r.op == 6 ? "WHERE ? IN (from_user, to_user)" : "WHERE to_user = ? AND status = ''")
                        + " ORDER BY id", me)));
            case "insertMessage":
                return r.text(send(me, to, r.s(1), r.s(3), "") ? "Success" : "Failed");
            case "insertMessageRequest":
                if (Auth.user(to) == null || to == me) return r.status(404).text("Not Found");
                if (r.op != 1 && r.op != 4) return false;
                boolean linked = r.op == 4 && Db.num("SELECT CASE WHEN " + Network.linked(me, to) + " THEN 1 ELSE 0 END") == 1;
                request(me, to, linked);
                return r.text(r.op == 4 || send(me, to, r.s(1), r.s(3), "") ? "Success" : "Failed");
            case "updateMessageStatus":
                status(me, r.s(2), r.sn(1), r.s(3));
                return r.text("Success");
            default:
                block(me, Req.toInt(r.s(1), 0), r.i(3));
                return r.text("Success");
        }
    }

    private static boolean chats(Req r, int me) throws Exception {
        String pair = "(m.from_user = c.uid AND m.to_user = c.other) OR (m.from_user = c.other AND m.to_user = c.uid)";
        JsonArray chats = Db.rows("SELECT c.other AS uid, TRIM(CONCAT(u.first_name, ' ', u.last_name)) AS name, u.dp, COALESCE((SELECT m.data FROM messages m "
                + "WHERE " + pair + " ORDER BY m.id DESC LIMIT 1), '') AS last_message, COALESCE((SELECT MAX(m.timestamp) FROM messages m WHERE " + pair
                + "), c.timestamp) AS timestamp, (SELECT COUNT(*) FROM messages m WHERE m.from_user = c.other AND m.to_user = c.uid AND m.status <> 'S') AS count, "
                + "CONCAT(COALESCE((SELECT o.blocked FROM chats o WHERE o.uid = c.other AND o.other = c.uid), 0), c.blocked) AS is_blocked "
                + "FROM chats c JOIN users u ON u.uid = c.other WHERE c.uid = ? AND c.state = 'C' ORDER BY timestamp DESC", me);
        JsonArray invites = Db.rows("SELECT c.other AS uid, CASE c.state WHEN 'R' THEN 0 ELSE 1 END AS status, TRIM(CONCAT(u.first_name, ' ', u.last_name)) AS name, u.dp, c.timestamp "
                + "FROM chats c JOIN users u ON u.uid = c.other WHERE c.uid = ? AND c.state IN ('R', 'I') ORDER BY c.timestamp DESC", me);
        for (JsonElement e : chats) online(e.getAsJsonObject());
        return r.json(Db.obj("chats", chats, "invites", invites));
    }

    private static void online(JsonObject o) {
        o.addProperty("status", ONLINE.containsKey(o.get("uid").getAsInt()) ? 1 : 0);
    }

    /** adds my chat row with other, or (force) sets its state: C chat, R request received, I request ignored */
    private static void chat(int uid, int other, String state, boolean force) throws Exception {
        if (Db.num("SELECT COUNT(*) FROM chats WHERE uid = ? AND other = ?", uid, other) == 0)
            Db.insert("INSERT INTO chats (uid, other, state, timestamp) VALUES (?, ?, ?, ?)", uid, other, state, Db.now());
        else if (force) Db.update("UPDATE chats SET state = ? WHERE uid = ? AND other = ?", state, uid, other);
    }

    /** my chat with to, and to's with me (a request unless linked); when this opens to's chat, the messages already stored for it go to it live */
    private static synchronized void request(int me, int to, boolean linked) throws Exception {
        boolean open = Db.num(OPEN, to, me) > 0;
        chat(me, to, "C", true);
        chat(to, me, linked ? "C" : "R", linked);
        if (!open && Db.num(OPEN, to, me) > 0)
            for (JsonElement e : Db.rows(MESSAGE + "WHERE from_user = ? AND to_user = ? AND status = '' ORDER BY id", me, to)) {
                JsonObject m = e.getAsJsonObject();
                relay(me, to, m.get("mid").getAsString(), m.get("data").getAsString(), m.get("link").getAsString(), m.get("timestamp").getAsString());
            }
    }

    /** stores a message once (by mid) unless the receiver blocked the sender; when new, tells the sender it is sent and delivers it live when the receiver has the chat */
    private static synchronized boolean send(int from, int to, String mid, String data, String link) throws Exception {
        if (mid.isEmpty() || Auth.user(to) == null || Db.num("SELECT COUNT(*) FROM chats WHERE uid = ? AND other = ? AND blocked = 1", to, from) > 0) return false;
        String ts = Db.now();
        if (Db.update("INSERT IGNORE INTO messages (mid, from_user, to_user, data, link, timestamp) VALUES (?, ?, ?, ?, ?, ?)", mid, from, to, data, link, ts) > 0) {
            emit(from, "message status", "mid", mid, "from_user", String.valueOf(to), "status", "");
            if (Db.num(OPEN, to, from) > 0) relay(from, to, mid, data, link, ts);
        }
        return true;
    }

    private static void relay(int from, int to, String mid, String data, String link, String ts) {
        emit(to, "message", "mid", mid, "from_user", String.valueOf(from), "data", data, "link", link, "timestamp", ts);
    }

    /** moves messages to me forward ("" -> D -> S) and tells each sender; from and mid are LIKE patterns ("%%" = all), mid null = all */
    private static void status(int me, String from, String mid, String st) throws Exception {
        if (!st.equals("D") && !st.equals("S")) return;
        String m = mid == null || mid.isEmpty() ? "%%" : mid;
        String where = " WHERE to_user = ? AND CAST(from_user AS VARCHAR) LIKE ? AND mid LIKE ? AND status IN " + (st.equals("S") ? "('', 'D')" : "('')");
        JsonArray senders = Db.rows("SELECT DISTINCT from_user FROM messages" + where, me, from, m);
        Db.update("UPDATE messages SET status = ?" + where, st, me, from, m);
        for (JsonElement e : senders) emit(e.getAsJsonObject().get("from_user").getAsInt(), "message status", "mid", m, "from_user", String.valueOf(me), "status", st);
    }

    private static void block(int me, int other, int status) throws Exception {
        if (Auth.user(other) == null) return;
        chat(me, other, "C", false);
        Db.update("UPDATE chats SET blocked = ? WHERE uid = ? AND other = ?", status == 1 ? 1 : 0, me, other);
    }

    /** sends {k1: v1, ...} to uid's socket when online */
    private static void emit(int uid, String event, Object... kv) {
        SocketIOClient c = ONLINE.get(uid);
        if (c != null) c.sendEvent(event, map(kv));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** the socket.io relay (port argv[1], -Dsocket.port, default 8086) */
    static void socket(String[] args) {
        Configuration conf = new Configuration();
        conf.setPort(args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("socket.port", 8086));
        conf.getSocketConfig().setReuseAddress(true);
        conf.setExceptionListener(new ExceptionListenerAdapter() {
            @Override
            public void onEventException(Exception e, List<Object> data, SocketIOClient client) {
                e.printStackTrace();
            }
        });
        SocketIOServer io = new SocketIOServer(conf);
        io.addConnectListener(c -> c.sendEvent("sync time", map("time", System.currentTimeMillis())));
        io.addDisconnectListener(c -> {
            Integer me = c.get("uid");
            if (me != null && ONLINE.remove(me, c)) io.getBroadcastOperations().sendEvent("user status", c, map("uid", String.valueOf(me), "status", 0));
        });
        io.addEventListener("connected", String.class, (c, uid, ack) -> {
            int me = Req.toInt(uid, 0);
            if (Auth.user(me) == null) return;
            c.set("uid", me);
            ONLINE.put(me, c);
            io.getBroadcastOperations().sendEvent("user status", c, map("uid", String.valueOf(me), "status", 1));
        });
        io.addMultiTypeEventListener("message", (c, a, ack) -> {
            Integer me = c.get("uid");
            if (me != null) send(me, Req.toInt(a.get(1), 0), a.get(0), a.get(2), a.size() > 3 && a.get(3) != null ? a.get(3) : "");
        }, String.class, String.class, String.class, String.class);
        io.addMultiTypeEventListener("message status", (c, a, ack) -> {
            Integer me = c.get("uid");
            if (me != null) status(me, a.get(1), a.get(0), a.get(2));
        }, String.class, String.class, String.class);
        io.addMultiTypeEventListener("block", (c, a, ack) -> {
            Integer me = c.get("uid"), to = Req.toInt(a.get(0), 0), st = a.get(1);
            if (me == null || st == null) return;
            block(me, to, st);
            emit(to, "block", "uid", String.valueOf(me), "status", st == 1 ? 1 : 0);
        }, String.class, Integer.class);
        io.start();
        System.out.println("hub chat socket on port " + conf.getPort());
    }
}
