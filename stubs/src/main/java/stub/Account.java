// Part of the stand-in server for local runs and tests.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** getAppVersion, updateToken, getSubscription, applyPromo, postRedeemRequest, updateLocation */
public final class Account {
    static boolean handle(Req r) throws Exception {
        switch (r.method) {
            case "getAppVersion":
                if (r.op == 35) return r.text(Db.num("SELECT beta FROM users WHERE uid = ?", r.uid) == 1 ? "1" : "0");
                return r.text(System.getProperty("app.version", "1"));
            case "updateToken":
                return updateToken(r);
            case "getSubscription":
                if (r.uid == 0) return r.status(401).text("Failed");
                if (r.op == 3) return r.json(Db.obj("transactions", Db.rows("SELECT id, amount, promo, type, details, timestamp "
                        + "FROM transactions WHERE uid = ? ORDER BY timestamp DESC, id DESC", r.uid)));
                JsonArray sub = new JsonArray();
                sub.add(Db.obj("sid", String.valueOf(r.uid), "credits", Db.num("SELECT credits FROM users WHERE uid = ?", r.uid)));
                return r.json(Db.obj("subscription", sub));
            case "applyPromo":
                return applyPromo(r);
            case "postRedeemRequest":
                return redeem(r);
            case "updateLocation":
                if (!r.s(2).equals("A") && !r.s(2).equals("R")) return r.status(400).text("Failed");
                return Db.update("UPDATE offer_letters SET status = ? WHERE id = ? AND uid = ? AND status = 'P'",
                        r.s(2), Req.toInt(r.s(1), 0), r.uid) == 1 ? r.text("Success") : r.status(404).text("Not Found");
            default:
                return false;
        }
    }

    private static boolean updateToken(Req r) throws Exception {
        if (r.uid == 0) return r.status(401).text("Failed");
        String v = r.s(1).trim();
        switch (r.op) {
            case 3:
                Db.update("UPDATE users SET fcm_token = ? WHERE uid = ?", v, r.uid);
                return r.text("Success");
            case 13:
                if (!v.matches("[012](~[012]){5}")) return r.status(400).text("Failed");
                Db.update("UPDATE users SET privacies = ? WHERE uid = ?", v, r.uid);
                return r.text("Success");
            case 34:
                Db.update("UPDATE users SET ofo = ? WHERE uid = ?", v.equals("1") ? 1 : 0, r.uid);
                return r.text("Success");
            case 36:
                if (!v.matches("[A-Za-z0-9._]{3,30}")) return r.status(400).text("Failed");
                if (Db.num("SELECT COUNT(*) FROM users WHERE LOWER(username) = LOWER(?) AND uid <> ?", v, r.uid) > 0) return r.text("Username exists");
                Db.update("UPDATE users SET username = ? WHERE uid = ?", v, r.uid);
                return r.text("Success");
            default:
                return false;
        }
    }

    private static boolean applyPromo(Req r) throws Exception {
        String code = r.s(1).trim();
        JsonObject res;
        JsonObject ref = Db.row("SELECT uid FROM users WHERE UPPER(referral_code) = UPPER(?) AND referral_code <> '' AND uid <> ?", code, r.uid);
        JsonObject promo = Db.row("SELECT type, quantity, expiry FROM promos WHERE UPPER(code) = UPPER(?) AND expiry >= ?", code, Db.today());
        if (ref != null) res = Db.obj("status", "Success", "uid", ref.get("uid").getAsString());
        else if (promo != null) res = Db.obj("status", "Success Code", "type", promo.get("type"), "quantity", promo.get("quantity"),
                "expiry", promo.get("expiry"));
        else res = Db.obj("status", "Invalid");
        JsonArray a = new JsonArray();
        a.add(res);
        return r.json(Db.obj("result", a));
    }

    private static boolean redeem(Req r) throws Exception {
        int amount = r.i(1);
        if (r.op == 43 && r.s(2).isEmpty()) {
            if (r.uid == 0 || amount <= 0 || Db.update("UPDATE users SET credits = credits - ? WHERE uid = ? AND credits >= ?", amount, r.uid, amount) != 1)
                return r.status(400).text("Failed");
            Db.insert("INSERT INTO transactions (uid, amount, promo, type, details, timestamp) VALUES (?, ?, 'Pending', 'Request', 'Redeem request', ?)",
                    r.uid, amount, r.s(3).isEmpty() ? Db.now() : r.s(3));
            return r.text("Success");
        }
        int id = Req.toInt(r.s(2), 0);
        JsonObject t = Db.row("SELECT amount FROM transactions WHERE id = ? AND uid = ? AND type = 'Request' AND promo = 'Pending'", id, r.uid);
        if (r.op != 43 || t == null) return r.status(404).text("Not Found");
        Db.update("DELETE FROM transactions WHERE id = ?", id);
        Db.update("UPDATE users SET credits = credits + ? WHERE uid = ?", t.get("amount").getAsInt(), r.uid);
        return r.text("Success");
    }
}
