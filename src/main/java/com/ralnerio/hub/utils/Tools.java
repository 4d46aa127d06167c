/*
 * Gathers app-wide helpers behind static methods: a lazily built Retrofit API client and Socket.IO
 * socket, notifications, sound, device state, AES text encryption, timestamp formatting, lookups
 * from ints and abbreviations, image compression and small screen setup. The API, the socket and a
 * remembered application context are shared static state. getApi and isOnline store the context
 * and getSocket reads it, so one of them must run before getSocket. The API client adds the stored
 * JWT to each request, saves any new one from responses, and delivers callbacks on the main
 * thread.
 */
package com.ralnerio.hub.utils;

import android.widget.TextView;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.ralnerio.hub.ActivityMain;
import com.ralnerio.hub.R;
import com.ralnerio.hub.data.SharedPreference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Tools {

    /**
     * Pattern of the server timestamps that parse accepts: date, then 24-hour time to the second.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Only input to secretKey; changing it means text encrypted earlier is decrypted with a
     * different key.
     */
    private static final String SECRET = "hub-chat-secret-v1";
    /**
     * One channel id serves every notification that showNotification posts.
     */
    private static final String CHANNEL_ID = "general";
    /**
     * Indexed 0 to 11 by getMonthFromInt.
     */
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    /**
     * Context used later by the request interceptor and getSocket, after the caller's own context
     * may be gone.
     */
    private static Context appContext;
    private static Api api;
    private static Socket socket;

    /**
     * Only the first non-null context is kept; its application context is preferred so a static
     * field does not hold an Activity.
     */
    private static void keepContext(Context context) {
        if (context != null && appContext == null)
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Synchronized so concurrent first calls build a single client; later calls return it whatever
     * context they pass.
     */
    public static synchronized Api getApi(Context context) {
        keepContext(context);
        if (api == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
                    // The JWT is read on every request rather than at build time, so a token saved
                    // after login or refresh is used on the next call.
                    SharedPreference sharedPreference = new SharedPreference(appContext);
                    String jwt = sharedPreference.getJWT();
                    Request request = chain.request();
                    // With no stored JWT the request goes out without a Token header.
                    if (jwt != null)
                        request = request.newBuilder().header("Token", jwt).build();
                    okhttp3.Response response = chain.proceed(request);
                    // A Token header on any response replaces the stored JWT, so the server can
                    // hand out a new one at any call.
                    if (response.header("Token") != null) sharedPreference.setJWT(response.header("Token"));
                    return response;
                }
            }).build();
            api = new Retrofit.Builder()
                    .baseUrl(appContext.getString(R.string.server_url))
                    .client(client)
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(@NonNull Runnable command) {
                            // Retrofit callbacks are posted to the main looper so enqueue handlers
                            // can update views directly.
                            new Handler(Looper.getMainLooper()).post(command);
                        }
                    })
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api.class);
        }
        return api;
    }

    /**
     * Built once from the socket URL resource and not connected here; it needs appContext, which
     * getApi or isOnline sets.
     */
    public static synchronized Socket getSocket() {
        if (socket == null) {
            try {
                socket = IO.socket(appContext.getString(R.string.socket_url));
            } catch (Exception e) {
                // A bad URL surfaces as an unchecked exception instead of leaving socket null.
                throw new IllegalStateException(e);
            }
        }
        return socket;
    }

    public static boolean isOnline(Context context) {
        keepContext(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The status goes out over the socket only while it is connected, and always over HTTP; the
     * HTTP result is ignored either way.
     */
    public static void sendMessageStatus(Context context, String mid, String fromUser, String status) {
        if (socket != null && socket.connected())
            socket.emit("message status", mid, fromUser, status);
        getApi(context).updateMessageStatus(mid, fromUser, status, 3).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {}

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {}
        });
    }

    public static void setNoticeSeen(Context context, int nid, int state) {
        // Fire-and-forget: both the response and any failure are dropped.
        getApi(context).getNotifications(nid, state, 2).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {}

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {}
        });
    }

    /**
     * The token arrives asynchronously and is forwarded only when the task succeeded with a
     * non-null result.
     */
    public static void getFCMToken(final Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful() && task.getResult() != null)
                    sendFcmTokenToServer(context, task.getResult());
            }
        });
    }

    public static void sendFcmTokenToServer(Context context, String token) {
        getApi(context).updateToken(token, 3).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {}

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {}
        });
    }

    public static boolean isAppIsInBackground() {
        // getMyMemoryState fills info for this process; any importance other than foreground, such
        // as visible, counts as background.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static boolean isDeviceSleep(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager reports the device as awake.
        return pm != null && !pm.isInteractive();
    }

    public static void showNotification(Context context, String text, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;
        // Channels exist only from API 26; creating one with an existing id does not add a second,
        // so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(context, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id is also the Type extra, the PendingIntent request code and the notification id,
        // so a second call with the same id replaces the earlier notification.
        intent.putExtra("Type", id);
        intent.putExtra("Title", text);
        // FLAG_IMMUTABLE is only added from API 23, where it exists; UPDATE_CURRENT makes a
        // PendingIntent with the same request code take the new extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, flags));
        nm.notify(id, builder.build());
    }

    public static void clearNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null)
            nm.cancelAll();
    }

    public static void playSound(Context context, int rawRes) {
        // create returns null when the resource cannot be prepared, in which case nothing plays.
        MediaPlayer player = MediaPlayer.create(context, rawRes);
        if (player == null)
            return;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player releases itself once playback ends, so callers keep no reference to
                // it.
                mp.release();
            }
        });
        player.start();
    }

    public static long getAppVersion(Context context) {
        try {
            // The long version code also covers the major part on newer platforms; an unknown
            // package gives 0.
            return PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The key is the first 16 bytes of the SHA-256 of the constant, giving AES-128, and is rebuilt
     * on each call.
     */
    private static SecretKeySpec secretKey() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(SECRET.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    public static String encryptText(String text) {
        try {
            // A fresh random 16-byte IV per call means the same text encrypts differently each
            // time.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Output is IV then ciphertext; e.g. 5 bytes of text pad to one 16-byte block, so out
            // is 32 bytes and the Base64 string 44 characters.
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // On any failure the input comes back as is, so callers cannot tell from the result
            // whether it was encrypted.
            return text;
        }
    }

    public static String decryptText(String text) {
        if (text == null)
            return "";
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            // A real message has at least an IV block plus one cipher block, all in 16-byte
            // blocks; anything else is treated as plain text and returned unchanged.
            if (in.length < 32 || in.length % 16 != 0)
                return text;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Invalid Base64 or a failed decryption also return the input, so plain messages pass
            // through.
            return text;
        }
    }

    /**
     * Null and unparsable input give null; a new SimpleDateFormat per call avoids sharing one,
     * since the class is not thread-safe.
     */
    private static Date parse(String ts) {
        if (ts == null)
            return null;
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(ts);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(String ts, String pattern) {
        Date date = parse(ts);
        // Unparsable input is returned as it came, so callers show the raw string rather than
        // nothing.
        return date == null ? ts : new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    public static String getSqlDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    }

    public static String getSqlDateTime(Context context) {
        return new SimpleDateFormat(context.getString(R.string.date_format), Locale.ENGLISH).format(new Date());
    }

    public static String getFormattedTimestamp(String ts) {
        return format(ts, "d MMM yyyy 'at' h:mm a");
    }

    public static String getFormattedTimestampChat(String ts) {
        return format(ts, "d MMMM yyyy");
    }

    public static String getFormattedTimestampTransaction(String ts) {
        return format(ts, "d MMM yyyy, h:mm a");
    }

    /** The day of ts on the local calendar, counted from 1 January 1970, so two days differ by the days between them. */
    public static int getDateFromString(String ts) {
        Date date = parse(ts);
        if (date == null)
            return -1;
        // Adding the zone offset before dividing by 86400000 ms moves day boundaries to local
        // midnight; e.g. 00:30 local at UTC+5:30 is still the previous UTC day but counts as the
        // new local day. Unparsable input gives -1.
        return (int) ((date.getTime() + TimeZone.getDefault().getOffset(date.getTime())) / 86400000L);
    }

    public static String getTimeElapsed(String ts) {
        Date date = parse(ts);
        if (date == null)
            return null;
        // Future timestamps clamp to 0, giving 0 secs ago.
        long secs = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000);
        if (secs < 60)
            return secs + " secs ago";
        long[] limits = {3600, 86400, 2592000, 31536000, Long.MAX_VALUE};
        long[] units = {60, 3600, 86400, 2592000, 31536000};
        String[] names = {"minute", "hour", "day", "month", "year"};
        int i = 0;
        // Picks the first unit whose upper limit exceeds secs; the last limit is Long.MAX_VALUE,
        // so the index stays in range. E.g. 7200 s passes 3600, stops at 86400 and gives 7200 /
        // 3600 = 2 hours.
        while (secs >= limits[i])
            i++;
        long n = secs / units[i];
        // Months count as 30 days and years as 365; n of 1 drops the plural s, as in 1 day ago.
        return n + " " + names[i] + (n == 1 ? "" : "s") + " ago";
    }

    public static String getMilliseconds(String date) {
        // Tries day, short month and year first, then a bare year; if neither parses, the current
        // time is returned instead of an error.
        for (String pattern : new String[]{"d MMM yyyy", "yyyy"}) {
            try {
                return String.valueOf(new SimpleDateFormat(pattern, Locale.ENGLISH).parse(date).getTime());
            } catch (ParseException ignored) {
            }
        }
        return String.valueOf(System.currentTimeMillis());
    }

    public static String getMonthFromInt(int month) {
        // Expects a 0-based month from 0 to 11; other values throw ArrayIndexOutOfBoundsException.
        return MONTHS[month];
    }

    public static String getStatusFromInt(int status) {
        switch (status) {
            case 0:
                return "Pending";
            case 1:
                return "Approved";
            case 2:
                return "Rejected";
            default:
                return "";
        }
    }

    public static String getYearFromInt(int semester) {
        // Two semesters per year: (s + 1) / 2 maps 1–2 to 1, 3–4 to 2 and 5–6 to 3; 7 and above,
        // and 0 or below, fall to 4th Year.
        switch ((semester + 1) / 2) {
            case 1:
                return "1st Year";
            case 2:
                return "2nd Year";
            case 3:
                return "3rd Year";
            default:
                return "4th Year";
        }
    }

    public static String getBranchFromAbbreviation(Context context, String abbr) {
        SharedPreference sharedPreference = new SharedPreference(context);
        String branches = sharedPreference.getBranches();
        String keys = sharedPreference.getBranchKeys();
        if (branches != null && keys != null) {
            // Keys and names are parallel ~-separated lists, and the abbreviation's index in keys
            // selects the name at the same index; an unknown abbreviation, a missing list or an
            // index past the names returns abbr itself.
            int i = Arrays.asList(keys.split("~")).indexOf(abbr);
            String[] names = branches.split("~");
            if (i >= 0 && i < names.length)
                return names[i];
        }
        return abbr;
    }

    public static File compressImage(Context context, String path, int maxBytes, boolean keepSize) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // An undecodable file is returned as the original path, untouched.
        if (bitmap == null)
            return new File(path);
        int quality = 90;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Stops once the JPEG fits maxBytes or a side is 16 px or less, so the result can still
        // exceed maxBytes.
        while (out.size() > maxBytes && bitmap.getWidth() > 16 && bitmap.getHeight() > 16) {
            // With keepSize, quality first steps down from 90 through 80, 70, 60 and 50 to 40
            // before any scaling; otherwise each round shrinks both sides to 4/5, e.g. 1000x800 to
            // 800x640.
            if (keepSize && quality > 40)
                quality -= 10;
            else
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4 / 5, bitmap.getHeight() * 4 / 5, true);
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        File file = new File(context.getCacheDir(), System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        } catch (IOException e) {
            // If the cache write fails, the original file is returned instead.
            return new File(path);
        }
        return file;
    }

    public static boolean createDirIfNotExists(String relDir) {
        File dir = new File(Environment.getExternalStorageDirectory(), relDir);
        // True when the directory under the external storage root already exists or was just
        // created.
        return dir.exists() || dir.mkdirs();
    }

    /** Sets up activity_recycler_view as a plain list screen: its title, a back button, no count, search or sort. */
    public static void initListScreen(final Activity activity, String title) {
        activity.setContentView(R.layout.activity_recycler_view);
        TextView tvTitle = activity.findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
        activity.findViewById(R.id.ibBack).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        // These views must exist in the layout; findViewById returning null here would throw.
        for (int id : new int[]{R.id.tvCount, R.id.rlSearch, R.id.rlSpinner, R.id.tvSortBy})
            activity.findViewById(id).setVisibility(View.GONE);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null)
            return;
        View view = activity.getCurrentFocus();
        if (view == null)
            view = new View(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
