// Part of the stand-in server for local runs and tests.
package stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HS256 JWT: header.payload.signature, payload {uid, iat} */
public final class Jwt {
    private static final byte[] SECRET = System.getProperty("jwt.secret", "stand-in-server-secret-for-local-runs")
            .getBytes(StandardCharsets.UTF_8);
    private static final Base64.Encoder ENC = Base64.getUrlEncoder().withoutPadding();
    private static final String HEADER = ENC.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));

    public static String issue(int uid) {
        JsonObject p = new JsonObject();
        p.addProperty("uid", uid);
        p.addProperty("iat", System.currentTimeMillis() / 1000);
        String body = HEADER + "." + ENC.encodeToString(p.toString().getBytes(StandardCharsets.UTF_8));
        return body + "." + sign(body);
    }

    /** the uid of a valid token, else 0 */
    public static int verify(String token) {
        if (token == null) return 0;
        String[] t = token.trim().split("\\.");
        if (t.length != 3) return 0;
        if (!MessageDigest.isEqual(sign(t[0] + "." + t[1]).getBytes(StandardCharsets.UTF_8), t[2].getBytes(StandardCharsets.UTF_8))) return 0;
        try {
            JsonObject p = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(t[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return p.get("uid").getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String sign(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return ENC.encodeToString(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
