/*
 * Keeps the app's local SQLite cache in hub.db. It holds one signed-in profile row, one college
 * row, faculty, four uid/timestamp lists, skills, chats, two message tables, blocked users,
 * projects and a feed cache. onCreate builds every table with IF NOT EXISTS, so it also serves as
 * a repair step through recreateDatabase, while onUpgrade and a wiping recreate first drop every
 * table listed in TABLES. Methods open the database per call, turn model objects into
 * ContentValues, and read rows back by column position. Because of that, each column array must
 * keep the same order as the model constructor or setters that consume it.
 */
package com.ralnerio.hub.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnerio.hub.models.Chat;
import com.ralnerio.hub.models.Faculty;
import com.ralnerio.hub.models.Message;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.models.Skill;
import com.ralnerio.hub.models.User;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * dropAll removes only the tables named here. Since onCreate uses IF NOT EXISTS, a table
     * created in onCreate but missing from this list would keep its old schema and rows across an
     * upgrade or wipe.
     */
    private static final String[] TABLES = {"profile", "college", "faculty", "connections", "invites", "views",
            "sent_invites", "skills", "chats", "messages", "vmessages", "blocked_users", "projects", "feed_cache"};
    /**
     * Indexed by the kind argument of the NS methods: 0 is connections, 1 invites, 2 views and 3
     * sent_invites. A kind outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] NS_TABLES = {"connections", "invites", "views", "sent_invites"};
    /**
     * This order is shared by onCreate, profileValues and getProfile: column i here matches
     * values[i] in profileValues and cursor column i in getProfile. The profile table declares
     * these columns without types, so SQLite keeps each value in whatever type it was put as.
     */
    private static final String[] PROFILE_COLUMNS = {"profile_user_id", "profile_sql_id", "profile_first_name",
            "profile_last_name", "profile_email", "profile_s_email", "profile_dp", "profile_username", "profile_intro_video",
            "profile_college", "profile_college_name", "profile_type", "profile_headline", "profile_organization",
            "profile_start_year", "profile_current_location", "profile_referral_code", "profile_fcm_token",
            "profile_cv_count", "profile_contact", "profile_branch_sem", "profile_privacies", "profile_mutual_connections"};
    /**
     * chats() maps these positions onto the Chat constructor. chatValues writes only the first
     * nine columns, so mute and the two flags are written only by insertChat and updateChatFlag.
     */
    private static final String[] CHAT_COLUMNS = {"chat_uid", "chat_name", "chat_dp", "chat_status", "chat_count",
            "chat_last_message", "chat_timestamp", "chat_type", "chat_is_blocked", "chat_is_muted", "chat_flag_d", "chat_flag_a"};
    /**
     * Read order for the Message constructor in messages(). The vmessages table has no link or
     * status column.
     */
    private static final String[] MESSAGE_COLUMNS = {"mid", "from_user", "to_user", "data", "link", "timestamp", "status"};
    /**
     * faculty_branch comes before faculty_name here, unlike the CREATE TABLE order. faculty()
     * reads by this array's order, not the table's.
     */
    private static final String[] FACULTY_COLUMNS = {"faculty_id", "faculty_sql_id", "faculty_branch", "faculty_name",
            "faculty_designation", "faculty_email", "faculty_contact", "faculty_link"};
    /**
     * The projects table's changes column is not listed, so getProject does not load it.
     */
    private static final String[] PROJECT_COLUMNS = {"pid", "uid", "title", "description", "category", "sub_category",
            "stage", "tags", "cover_link", "data", "requirements", "credits", "attachments", "upload_list", "unlink_list"};

    public DatabaseHelper(Context context) {
        // Version 1. Raising it runs onUpgrade, which discards all locally stored rows.
        super(context, "hub.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // insertProfile pins profile_id to 1 and replaces on conflict, so the writes in this class
        // keep a single profile row.
        StringBuilder profile = new StringBuilder("CREATE TABLE IF NOT EXISTS profile(profile_id INTEGER PRIMARY KEY");
        for (String column : PROFILE_COLUMNS)
            profile.append(", ").append(column);
        db.execSQL(profile.append(")").toString());
        // Like profile, college is kept at one row with college_id 1 by insertCollege and the
        // college getters.
        db.execSQL("CREATE TABLE IF NOT EXISTS college(college_id INTEGER PRIMARY KEY,college_sql_id INTEGER,college_name varchar(255),college_c_versions varchar(100),college_c_versions_values varchar(100),college_branches TEXT,college_branch_keys TEXT,college_f_branches TEXT,college_f_branch_keys TEXT,college_manager CHARACTER(36),college_result TEXT,college_features varchar(255),college_is_added INTEGER(1))");
        // faculty has no primary key, so insertFaculty can store the same faculty_id twice, and
        // updateFaculty then rewrites every row with that id.
        db.execSQL("CREATE TABLE IF NOT EXISTS faculty(faculty_id INTEGER,faculty_sql_id CHARACTER(36),faculty_name TEXT,faculty_branch TEXT,faculty_designation TEXT,faculty_email TEXT,faculty_contact TEXT,faculty_link TEXT)");
        for (String table : NS_TABLES)
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + "(uid TEXT PRIMARY KEY, timestamp TEXT)");
        // skills has no key: inserting the same sid twice keeps both rows, and getAllSkills
        // returns both.
        db.execSQL("CREATE TABLE IF NOT EXISTS skills(sid INTEGER, title TEXT, e_count INTEGER, is_endorsed INTEGER)");
        // The composite key allows one row per (uid, type) pair, while deleteChat and
        // updateChatFlag match on uid alone and so touch every type for that user.
        db.execSQL("CREATE TABLE IF NOT EXISTS chats(chat_uid TEXT, chat_name TEXT, chat_dp TEXT, chat_status INTEGER, chat_count INTEGER, chat_last_message TEXT, chat_timestamp TEXT, chat_type TEXT, chat_is_blocked INTEGER, chat_is_muted INTEGER, chat_flag_d INTEGER DEFAULT 0, chat_flag_a INTEGER DEFAULT 0, PRIMARY KEY(chat_uid, chat_type))");
        db.execSQL("CREATE TABLE IF NOT EXISTS messages(mid TEXT PRIMARY KEY, from_user TEXT, to_user TEXT, data TEXT, link TEXT, timestamp TEXT, status TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS vmessages(mid TEXT PRIMARY KEY, from_user TEXT, to_user TEXT, data TEXT, timestamp TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS blocked_users(uid TEXT PRIMARY KEY)");
        // The changes column is written by updateProjectPart but is not part of PROJECT_COLUMNS.
        db.execSQL("CREATE TABLE IF NOT EXISTS projects(pid TEXT PRIMARY KEY, uid TEXT, title TEXT, description TEXT, category TEXT, sub_category TEXT, stage TEXT, tags TEXT, cover_link TEXT, data TEXT, requirements TEXT, credits TEXT, attachments TEXT, upload_list TEXT, unlink_list TEXT, changes TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS feed_cache(pid TEXT PRIMARY KEY, uid TEXT, title TEXT, description TEXT, cover_link TEXT, stage TEXT, tags TEXT, timestamp TEXT, likes INTEGER, views INTEGER, comments INTEGER, is_liked INTEGER, is_saved INTEGER, name TEXT, headline TEXT, dp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every table in TABLES before recreating them, so no cached data
        // survives an upgrade.
        dropAll(db);
        onCreate(db);
    }

    private void dropAll(SQLiteDatabase db) {
        for (String table : TABLES)
            db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /**
     * With wipe false, only missing tables are created and existing rows stay. With wipe true, the
     * TABLES list is dropped first, emptying the cache.
     */
    public void recreateDatabase(boolean wipe) {
        SQLiteDatabase db = getWritableDatabase();
        if (wipe)
            dropAll(db);
        onCreate(db);
    }

    public boolean tableExists(String table) {
        // The name is bound as a parameter, and the result is true when sqlite_master has a table
        // of that name.
        Cursor c = getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    public int getRowCount(String table) {
        // queryNumEntries returns a long, so the cast to int wraps for counts above
        // Integer.MAX_VALUE.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), table);
    }

    public void deleteTable(String table) {
        // Doubling each double quote escapes the name inside a quoted identifier; for example, a"b
        // becomes "a""b", so names containing spaces or quotes still drop the right table.
        getWritableDatabase().execSQL("DROP TABLE IF EXISTS \"" + table.replace("\"", "\"\"") + "\"");
    }

    /**
     * Checks isNull first so that an SQL NULL always becomes a Java null, whatever the cursor's
     * getString does for NULL.
     */
    private static String text(Cursor c, int i) {
        return c.isNull(i) ? null : c.getString(i);
    }

    private String firstString(String table, String column, String selection, String[] args) {
        // The limit of "1" reads only the first matching row. The method returns null both when no
        // row matches and when that row's value is NULL, and callers cannot tell these cases
        // apart.
        Cursor c = getReadableDatabase().query(table, new String[]{column}, selection, args, null, null, null, "1");
        String value = c.moveToFirst() ? text(c, 0) : null;
        c.close();
        return value;
    }

    /**
     * Collects column 0 of each row in query order. The SQL and args come from callers in this
     * class.
     */
    private ArrayList<String> strings(String sql, String[] args) {
        ArrayList<String> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        while (c.moveToNext())
            list.add(c.getString(0));
        c.close();
        return list;
    }

    private ContentValues profileValues(User u) {
        ContentValues cv = new ContentValues();
        // Must stay one-to-one with PROFILE_COLUMNS. Integer values use the Integer put and
        // everything else is cast to String; a null fails instanceof and is stored as NULL through
        // the String overload.
        Object[] values = {u.getId(), u.getSqlId(), u.getFirstName(), u.getLastName(), u.getEmail(), u.getsEmail(), u.getDp(),
                u.getUsername(), u.getIntroVideo(), u.getCollege(), u.getCollegeName(), u.getType(), u.getHeadline(),
                u.getOrganization(), u.getStartYear(), u.getCurrentLocation(), u.getReferralCode(), u.getFcmToken(),
                u.getCvCount(), u.getContact(), u.getBranchSem(), u.getPrivacies(), u.getMutualConnections()};
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Integer) cv.put(PROFILE_COLUMNS[i], (Integer) values[i]);
            else cv.put(PROFILE_COLUMNS[i], (String) values[i]);
        }
        return cv;
    }

    public User getProfile() {
        // Returns null when no profile has been inserted. Positions 0, 9, 11, 14, 18 and 22 are
        // read with getInt, matching the Integer values written by profileValues.
        Cursor c = getReadableDatabase().query("profile", PROFILE_COLUMNS, "profile_id = 1", null, null, null, null);
        User user = null;
        if (c.moveToFirst())
            user = new User(c.getInt(0), text(c, 1), text(c, 2), text(c, 3), text(c, 4), text(c, 5), text(c, 6), text(c, 7),
                    text(c, 8), c.getInt(9), text(c, 10), c.getInt(11), text(c, 12), text(c, 13), c.getInt(14), text(c, 15),
                    text(c, 16), text(c, 17), c.getInt(18), text(c, 19), text(c, 20), text(c, 21), c.getInt(22));
        c.close();
        return user;
    }

    public void insertProfile(User user) {
        ContentValues cv = profileValues(user);
        cv.put("profile_id", 1);
        // REPLACE removes any existing row 1 and inserts the new one, so inserting twice leaves a
        // single profile.
        getWritableDatabase().insertWithOnConflict("profile", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int updateProfile(User user) {
        // Returns the number of rows changed: 0 when no profile exists yet, since update never
        // creates row 1.
        return getWritableDatabase().update("profile", profileValues(user), "profile_id = 1", null);
    }

    public void deleteProfile() {
        // No selection, so every row in profile is removed, not only row 1.
        getWritableDatabase().delete("profile", null, null);
    }

    private ContentValues collegeValues(int cid, String name, String cVersions, String cVersionsValues, String branches, String branchKeys,
                                        String fBranches, String fBranchKeys, String manager, String result, String features, int isAdded) {
        ContentValues cv = new ContentValues();
        // The caller's college id goes to college_sql_id, while college_id is left to
        // insertCollege or the update selection.
        cv.put("college_sql_id", cid);
        cv.put("college_name", name);
        cv.put("college_c_versions", cVersions);
        cv.put("college_c_versions_values", cVersionsValues);
        cv.put("college_branches", branches);
        cv.put("college_branch_keys", branchKeys);
        cv.put("college_f_branches", fBranches);
        cv.put("college_f_branch_keys", fBranchKeys);
        cv.put("college_manager", manager);
        cv.put("college_result", result);
        cv.put("college_features", features);
        cv.put("college_is_added", isAdded);
        return cv;
    }

    public void insertCollege(int cid, String name, String cVersions, String cVersionsValues, String branches, String branchKeys,
                              String fBranches, String fBranchKeys, String manager, String result, String features, int isAdded) {
        ContentValues cv = collegeValues(cid, name, cVersions, cVersionsValues, branches, branchKeys, fBranches, fBranchKeys, manager, result, features, isAdded);
        cv.put("college_id", 1);
        getWritableDatabase().insertWithOnConflict("college", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int updateCollege(int cid, String name, String cVersions, String cVersionsValues, String branches, String branchKeys,
                             String fBranches, String fBranchKeys, String manager, String result, String features, int isAdded) {
        return getWritableDatabase().update("college", collegeValues(cid, name, cVersions, cVersionsValues, branches, branchKeys,
                fBranches, fBranchKeys, manager, result, features, isAdded), "college_id = 1", null);
    }

    private String collegeValue(String column) {
        // Every college getter reads one column of row 1 through firstString, so integer columns
        // come back in their string form and are parsed by the caller.
        return firstString("college", column, "college_id = 1", null);
    }

    public int getCollegeId() {
        String id = collegeValue("college_sql_id");
        // Returns 0 when no college row exists. A stored value that is not an integer text makes
        // parseInt throw NumberFormatException.
        return id == null ? 0 : Integer.parseInt(id);
    }

    public String getCollegeName() {
        String name = collegeValue("college_name");
        return name == null ? "" : name;
    }

    public int getIsAddedFlag() {
        String flag = collegeValue("college_is_added");
        return flag == null ? 0 : Integer.parseInt(flag);
    }

    public String getFeatures() {
        String features = collegeValue("college_features");
        return features == null ? "" : features;
    }

    public String getBranches(String key) {
        // Only the exact key "Faculty Branches" selects the faculty list; any other key selects
        // college_branches, and a null key throws NullPointerException.
        String branches = collegeValue(key.equals("Faculty Branches") ? "college_f_branches" : "college_branches");
        return branches == null ? "" : branches;
    }

    /**
     * Names and keys are "~"-separated lists aligned by position. For example, with names
     * "Computer~Mechanical" and keys "CS~ME", mapping "Mechanical" to an abbreviation matches
     * index 1 and returns "ME". Matching is exact and case-sensitive, and the method returns null
     * for a null value, a null keys column or no match.
     */
    private String mapBranch(String value, String key, boolean toAbbreviation) {
        String names = getBranches(key);
        String keys = collegeValue(key.equals("Faculty Branches") ? "college_f_branch_keys" : "college_branch_keys");
        if (value == null || keys == null)
            return null;
        String[] from = (toAbbreviation ? names : keys).split("~"), to = (toAbbreviation ? keys : names).split("~");
        // Stops at the shorter list, so extra entries on the longer one are never mapped.
        for (int i = 0; i < from.length && i < to.length; i++)
            if (from[i].equals(value))
                return to[i];
        return null;
    }

    public String getBranchAbbreviation(String name, String key) {
        return mapBranch(name, key, true);
    }

    public String getBranchName(String abbreviation, String key) {
        return mapBranch(abbreviation, key, false);
    }

    public void insertNSUser(String uid, String timestamp, int kind) {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("timestamp", timestamp);
        // REPLACE on the uid key turns a repeated insert into a timestamp update.
        getWritableDatabase().insertWithOnConflict(NS_TABLES[kind], null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteAllNSStats(int kind) {
        getWritableDatabase().delete(NS_TABLES[kind], null, null);
    }

    public void deleteUserFromNS(String uid, int kind) {
        getWritableDatabase().delete(NS_TABLES[kind], "uid = ?", new String[]{uid});
    }

    public boolean userExistInNS(String uid, int kind) {
        // A null uid short-circuits to false without querying, since a null bind argument cannot
        // be passed.
        return uid != null && DatabaseUtils.queryNumEntries(getReadableDatabase(), NS_TABLES[kind], "uid = ?", new String[]{uid}) > 0;
    }

    public String getNSTimestamp(String uid, int kind) {
        // Returns null for a null uid and also when the uid is absent or its timestamp is NULL.
        return uid == null ? null : firstString(NS_TABLES[kind], "timestamp", "uid = ?", new String[]{uid});
    }

    public void insertSkills(Skill skill) {
        ContentValues cv = new ContentValues();
        cv.put("sid", skill.getSid());
        cv.put("title", skill.getTitle());
        cv.put("e_count", skill.geteCount());
        cv.put("is_endorsed", skill.getIsEndorsed());
        // Plain insert, with no conflict handling because the table has no key.
        getWritableDatabase().insert("skills", null, cv);
    }

    public ArrayList<Skill> getAllSkills() {
        ArrayList<Skill> list = new ArrayList<>();
        // Ordered by rowid, which keeps rows in storage order.
        Cursor c = getReadableDatabase().query("skills", new String[]{"sid", "title", "e_count", "is_endorsed"}, null, null, null, null, "rowid");
        while (c.moveToNext())
            list.add(new Skill(c.getInt(0), text(c, 1), c.getInt(2), c.getInt(3)));
        c.close();
        return list;
    }

    public void deleteAllSkills() {
        getWritableDatabase().delete("skills", null, null);
    }

    private ContentValues chatValues(Chat chat) {
        ContentValues cv = new ContentValues();
        cv.put("chat_uid", chat.getUid());
        cv.put("chat_name", chat.getName());
        cv.put("chat_dp", chat.getDp());
        cv.put("chat_status", chat.getStatus());
        cv.put("chat_count", chat.getCount());
        cv.put("chat_last_message", chat.getLastMessage());
        cv.put("chat_timestamp", chat.getTimestamp());
        // A null type is stored as "Chat", so getChat(uid, "Chat") finds chats saved without a
        // type. Mute and flags are left out here so that updateChat never resets them.
        cv.put("chat_type", chat.getType() == null ? "Chat" : chat.getType());
        cv.put("chat_is_blocked", chat.getIsBlocked());
        return cv;
    }

    private ArrayList<Chat> chats(String selection, String[] args, String orderBy) {
        ArrayList<Chat> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query("chats", CHAT_COLUMNS, selection, args, null, null, orderBy);
        while (c.moveToNext())
            list.add(new Chat(text(c, 0), text(c, 1), text(c, 2), c.getInt(3), c.getInt(4), text(c, 5), text(c, 6), text(c, 7),
                    c.getInt(8), c.getInt(9), c.getInt(10), c.getInt(11)));
        c.close();
        return list;
    }

    public Chat getChat(String uid, String type) {
        // Both key parts are required, and binding a null String argument would throw
        // IllegalArgumentException. The composite key means at most one row can match.
        if (uid == null || type == null)
            return null;
        ArrayList<Chat> list = chats("chat_uid = ? AND chat_type = ?", new String[]{uid, type}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<Chat> getAllChats(String type) {
        // chat_timestamp is TEXT, so ordering is lexical. For example, "999" sorts above "1000" in
        // descending order, so timestamps sort in time order only if they have equal width.
        return chats("chat_type = ?", new String[]{type}, "chat_timestamp DESC");
    }

    public void insertChat(Chat chat) {
        ContentValues cv = chatValues(chat);
        cv.put("chat_is_muted", chat.getIsMuted());
        cv.put("chat_flag_d", chat.getFlagD());
        cv.put("chat_flag_a", chat.getFlagA());
        // REPLACE rewrites the whole row from this Chat, including mute and both flags.
        getWritableDatabase().insertWithOnConflict("chats", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int updateChat(Chat chat) {
        if (chat == null || chat.getUid() == null)
            return 0;
        ContentValues cv = chatValues(chat);
        // The type is read back from cv so that a Chat with a null type matches the row stored as
        // "Chat". Returns the number of rows updated, and 0 for a null chat or uid.
        return getWritableDatabase().update("chats", cv, "chat_uid = ? AND chat_type = ?", new String[]{chat.getUid(), cv.getAsString("chat_type")});
    }

    public void deleteChat(String uid) {
        getWritableDatabase().delete("chats", "chat_uid = ?", new String[]{uid});
    }

    public void updateChatFlag(String uid, String flag, int value) {
        ContentValues cv = new ContentValues();
        // "A" selects chat_flag_a; any other flag, including lowercase "a", selects chat_flag_d.
        cv.put(flag.equals("A") ? "chat_flag_a" : "chat_flag_d", value);
        getWritableDatabase().update("chats", cv, "chat_uid = ?", new String[]{uid});
    }

    public ArrayList<String> getFlaggedChats(String flag) {
        // The column name spliced into the SQL is always one of two fixed names, and the flag
        // argument is only compared. DISTINCT collapses a uid that has several chat types.
        return strings("SELECT DISTINCT chat_uid FROM chats WHERE " + (flag.equals("A") ? "chat_flag_a" : "chat_flag_d") + " = 1", null);
    }

    public ArrayList<String> getChatsWithUnseenMessages() {
        // With no profile or sqlId there is no receiver to match, so an empty list is returned
        // without querying.
        User me = getProfile();
        if (me == null || me.getSqlId() == null)
            return new ArrayList<>();
        // IFNULL makes a NULL status count as not seen. The from_user check leaves out messages
        // sent to oneself.
        return strings("SELECT DISTINCT from_user FROM messages WHERE to_user = ? AND from_user != ? AND IFNULL(status, '') != 'S'",
                new String[]{me.getSqlId(), me.getSqlId()});
    }

    public void insertMessage(Message message) {
        ContentValues cv = new ContentValues();
        cv.put("mid", message.getMid());
        cv.put("from_user", message.getFromUser());
        cv.put("to_user", message.getToUser());
        cv.put("data", message.getData());
        cv.put("link", message.getLink());
        cv.put("timestamp", message.getTimestamp());
        cv.put("status", message.getStatus());
        // IGNORE keeps an existing mid untouched, so receiving a message again cannot roll back
        // its stored status.
        getWritableDatabase().insertWithOnConflict("messages", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void insertVMessage(String mid, String fromUser, String toUser, String data, String timestamp) {
        ContentValues cv = new ContentValues();
        cv.put("mid", mid);
        cv.put("from_user", fromUser);
        cv.put("to_user", toUser);
        cv.put("data", data);
        cv.put("timestamp", timestamp);
        // Same IGNORE rule as insertMessage, keyed on mid.
        getWritableDatabase().insertWithOnConflict("vmessages", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    private ArrayList<Message> messages(String selection, String[] args) {
        ArrayList<Message> list = new ArrayList<>();
        // Timestamps compare as text; rowid breaks ties so that messages with equal timestamps
        // stay in insertion order. Every row is built with the fixed kind "Message".
        Cursor c = getReadableDatabase().query("messages", MESSAGE_COLUMNS, selection, args, null, null, "timestamp, rowid");
        while (c.moveToNext())
            list.add(new Message(text(c, 0), text(c, 1), text(c, 2), text(c, 3), text(c, 4), text(c, 5), text(c, 6), "Message"));
        c.close();
        return list;
    }

    public Message getMessage(String mid, String fromUser, String toUser) {
        // All three must match, which keeps a mid from one conversation from being returned for
        // another.
        if (mid == null || fromUser == null || toUser == null)
            return null;
        ArrayList<Message> list = messages("mid = ? AND from_user = ? AND to_user = ?", new String[]{mid, fromUser, toUser});
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<Message> getAllMessages(String myId, String otherUid) {
        // Binds the pair in both directions, so the result holds both sides of the conversation in
        // timestamp order.
        return messages("(from_user = ? AND to_user = ?) OR (from_user = ? AND to_user = ?)", new String[]{myId, otherUid, otherUid, myId});
    }

    /**
     * Sets the status of the messages sent by fromUser to toUser ("%%" = all of them); a status
     * only moves forward: Q -> "" -> D -> S.
     */
    public void updateMessageStatus(String mid, String fromUser, String toUser, String status) {
        // Any null argument makes the call a no-op rather than binding a null.
        if (mid == null || fromUser == null || toUser == null || status == null)
            return;
        // Lists the current statuses allowed to move to the new one. For example, "D" gives 'Q'
        // and '', so rows already at D or S are left alone. Any other status, such as "Q", gives
        // null, and then no status filter applies.
        String previous = status.equals("S") ? "'Q', '', 'D'" : status.equals("D") ? "'Q', ''" : status.equals("") ? "'Q'" : null;
        // "%%" is only a sentinel compared with equals; it drops the mid clause and is never
        // passed to LIKE. IFNULL treats a NULL status as "", so a NULL row can move to D or S but
        // not to "".
        String selection = "from_user = ? AND to_user = ?" + (mid.equals("%%") ? "" : " AND mid = ?")
                + (previous == null ? "" : " AND IFNULL(status, '') IN (" + previous + ")");
        // mid goes last because its clause is appended after from_user and to_user.
        String[] args = mid.equals("%%") ? new String[]{fromUser, toUser} : new String[]{fromUser, toUser, mid};
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        getWritableDatabase().update("messages", cv, selection, args);
    }

    public void deleteAllMessage(String myId, String otherUid) {
        String selection = "(from_user = ? AND to_user = ?) OR (from_user = ? AND to_user = ?)";
        String[] args = {myId, otherUid, otherUid, myId};
        // Both tables are cleared for both directions of the pair, with the same selection and
        // arguments.
        getWritableDatabase().delete("messages", selection, args);
        getWritableDatabase().delete("vmessages", selection, args);
    }

    public void insertBlockedUser(String uid) {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        // IGNORE makes blocking an already-blocked uid a no-op.
        getWritableDatabase().insertWithOnConflict("blocked_users", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deleteBlockedUser(String uid) {
        getWritableDatabase().delete("blocked_users", "uid = ?", new String[]{uid});
    }

    public boolean isUserBlocked(String uid) {
        // A null uid returns false without querying.
        return uid != null && DatabaseUtils.queryNumEntries(getReadableDatabase(), "blocked_users", "uid = ?", new String[]{uid}) > 0;
    }

    public void insertProject(Project project) {
        ContentValues cv = new ContentValues();
        User me = getProfile();
        cv.put("pid", project.getPid());
        // When the project has no uid, the signed-in profile's sqlId is used, or NULL if no
        // profile is stored.
        cv.put("uid", project.getUid() != null ? project.getUid() : me == null ? null : me.getSqlId());
        cv.put("title", project.getTitle());
        cv.put("description", project.getDescription());
        cv.put("category", project.getCategory());
        cv.put("sub_category", project.getSubCategory());
        cv.put("stage", project.getStage());
        cv.put("tags", project.getTags());
        cv.put("cover_link", project.getCoverLink());
        // REPLACE deletes an existing row with this pid first, so data, requirements, credits,
        // attachments, both lists and changes become NULL for it.
        getWritableDatabase().insertWithOnConflict("projects", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Project getProject(String pid) {
        // Returns null when the pid is not stored. The column positions follow PROJECT_COLUMNS.
        Cursor c = getReadableDatabase().query("projects", PROJECT_COLUMNS, "pid = ?", new String[]{pid}, null, null, null);
        Project p = null;
        if (c.moveToFirst()) {
            p = new Project();
            p.setPid(text(c, 0));
            p.setUid(text(c, 1));
            p.setTitle(text(c, 2));
            p.setDescription(text(c, 3));
            p.setCategory(text(c, 4));
            p.setSubCategory(text(c, 5));
            p.setStage(text(c, 6));
            p.setTags(text(c, 7));
            p.setCoverLink(text(c, 8));
            p.setData(text(c, 9));
            p.setRequirements(text(c, 10));
            p.setCredits(text(c, 11));
            p.setAttachments(text(c, 12));
            p.setUploadList(text(c, 13));
            p.setUnlinkList(text(c, 14));
        }
        c.close();
        return p;
    }

    public void deleteProject(String pid) {
        getWritableDatabase().delete("projects", "pid = ?", new String[]{pid});
    }

    private void updateProject(String pid, ContentValues cv) {
        // The update count is dropped, so a pid with no stored row is silently skipped by every
        // caller.
        getWritableDatabase().update("projects", cv, "pid = ?", new String[]{pid});
    }

    public void updateProjectOverview(Project project) {
        // Writes only the overview columns, leaving the cover link, body, lists and changes as
        // stored.
        ContentValues cv = new ContentValues();
        cv.put("title", project.getTitle());
        cv.put("description", project.getDescription());
        cv.put("category", project.getCategory());
        cv.put("sub_category", project.getSubCategory());
        cv.put("stage", project.getStage());
        cv.put("tags", project.getTags());
        updateProject(project.getPid(), cv);
    }

    private void updateProjectPart(String pid, String column, String value, String uploadList, String unlinkList, String changes) {
        // column always comes from one of the four wrappers below. upload_list, unlink_list and
        // changes are overwritten along with it, so passing null for any of them clears it.
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        cv.put("upload_list", uploadList);
        cv.put("unlink_list", unlinkList);
        cv.put("changes", changes);
        updateProject(pid, cv);
    }

    public void updateCoverLink(String pid, String coverLink, String uploadList, String unlinkList, String changes) {
        updateProjectPart(pid, "cover_link", coverLink, uploadList, unlinkList, changes);
    }

    public void updateRequirements(String pid, String requirements, String uploadList, String unlinkList, String changes) {
        updateProjectPart(pid, "requirements", requirements, uploadList, unlinkList, changes);
    }

    public void updateCredits(String pid, String credits, String uploadList, String unlinkList, String changes) {
        updateProjectPart(pid, "credits", credits, uploadList, unlinkList, changes);
    }

    public void updateAttachments(String pid, String attachments, String uploadList, String unlinkList, String changes) {
        updateProjectPart(pid, "attachments", attachments, uploadList, unlinkList, changes);
    }

    public void updateDescription(String pid, String html) {
        // The body is stored in the data column, and unlike updateProjectPart this leaves both
        // lists and changes untouched.
        ContentValues cv = new ContentValues();
        cv.put("data", html);
        updateProject(pid, cv);
    }

    public void insertCache(Project p) {
        ContentValues cv = new ContentValues();
        cv.put("pid", p.getPid());
        cv.put("uid", p.getUid());
        cv.put("title", p.getTitle());
        cv.put("description", p.getDescription());
        cv.put("cover_link", p.getCoverLink());
        cv.put("stage", p.getStage());
        cv.put("tags", p.getTags());
        cv.put("timestamp", p.getTimestamp());
        cv.put("likes", p.getLikes());
        cv.put("views", p.getViews());
        cv.put("comments", p.getComments());
        cv.put("is_liked", p.getIsLiked());
        cv.put("is_saved", p.getIsSaved());
        cv.put("name", p.getName());
        cv.put("headline", p.getHeadline());
        cv.put("dp", p.getDp());
        // REPLACE keyed by pid, so caching a project again overwrites its feed row.
        getWritableDatabase().insertWithOnConflict("feed_cache", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteCachedFeed() {
        getWritableDatabase().delete("feed_cache", null, null);
    }

    private ContentValues facultyValues(Faculty f) {
        ContentValues cv = new ContentValues();
        cv.put("faculty_id", f.getId());
        cv.put("faculty_sql_id", f.getSqlId());
        cv.put("faculty_branch", f.getBranch());
        cv.put("faculty_name", f.getName());
        cv.put("faculty_designation", f.getDesignation());
        cv.put("faculty_email", f.getEmail());
        cv.put("faculty_contact", f.getContact());
        cv.put("faculty_link", f.getLink());
        return cv;
    }

    public void insertFaculty(Faculty faculty) {
        // Plain insert: there is no key to replace on, so inserting the same faculty twice leaves
        // two rows.
        getWritableDatabase().insert("faculty", null, facultyValues(faculty));
    }

    public int updateFaculty(Faculty faculty) {
        // Returns the number of rows updated. Every row sharing this faculty_id is rewritten.
        return getWritableDatabase().update("faculty", facultyValues(faculty), "faculty_id = ?", new String[]{String.valueOf(faculty.getId())});
    }

    private ArrayList<Faculty> faculty(String selection, String[] args) {
        ArrayList<Faculty> list = new ArrayList<>();
        // Ordered by rowid. The setters follow the FACULTY_COLUMNS positions.
        Cursor c = getReadableDatabase().query("faculty", FACULTY_COLUMNS, selection, args, null, null, "rowid");
        while (c.moveToNext()) {
            Faculty f = new Faculty();
            f.setId(c.getInt(0));
            f.setSqlId(text(c, 1));
            f.setBranch(text(c, 2));
            f.setName(text(c, 3));
            f.setDesignation(text(c, 4));
            f.setEmail(text(c, 5));
            f.setContact(text(c, 6));
            f.setLink(text(c, 7));
            list.add(f);
        }
        c.close();
        return list;
    }

    public ArrayList<Faculty> getAllFaculty() {
        return faculty(null, null);
    }

    public ArrayList<Faculty> getBranchFaculty(String branch) {
        // A null branch gives an empty list without querying.
        return branch == null ? new ArrayList<Faculty>() : faculty("faculty_branch = ?", new String[]{branch});
    }

    public ArrayList<Faculty> searchFaculty(String query, String branch) {
        // The query is wrapped for a substring match. For example, "lab" becomes "%lab%", and any
        // % or _ in the query also act as LIKE wildcards.
        String like = "%" + query + "%";
        // "All" searches every branch by name or designation. Any other non-null branch narrows
        // the search to that branch.
        if (branch != null && branch.equals("All"))
            return faculty("faculty_name LIKE ? OR faculty_designation LIKE ?", new String[]{like, like});
        return branch == null ? new ArrayList<Faculty>()
                : faculty("faculty_branch = ? AND (faculty_name LIKE ? OR faculty_designation LIKE ?)", new String[]{branch, like, like});
    }
}
