/*
 * Wraps one private preferences file, hub_preferences, with a typed getter and setter per key:
 * session values, counters, badge flags, "~"-style list strings and version numbers. Every write
 * opens a one-key editor and calls apply, which updates memory at once and writes to disk in the
 * background. Getters return fixed defaults for keys never written: null, "", 0 or false. A key
 * must be read with the same type it was written with, because SharedPreferences throws
 * ClassCastException on a type mismatch.
 */
package com.ralnerio.hub.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {

    /**
     * getSharedPreferences returns the same instance for the same name within a process, so
     * separate wrappers see each other's writes.
     */
    private final SharedPreferences preferences;

    public SharedPreference(Context context) {
        // MODE_PRIVATE limits the file to this app's own user id.
        preferences = context.getSharedPreferences("hub_preferences", Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        // Each call commits one key on its own editor, so a sequence of setters is several
        // separate applies. apply reports no failure to the caller.
        preferences.edit().putString(key, value).apply();
    }

    private void put(String key, int value) {
        // Java picks among the three overloads by the static type of value, which decides how the
        // key is stored.
        preferences.edit().putInt(key, value).apply();
    }

    private void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getJWT() {
        // null until a token has been saved.
        return preferences.getString("jwt", null);
    }

    public void setJWT(String jwt) {
        put("jwt", jwt);
    }

    public String getPassword() {
        return preferences.getString("password", null);
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public String getSqlId() {
        return preferences.getString("sql_id", null);
    }

    public void setSqlId(String sqlId) {
        put("sql_id", sqlId);
    }

    public int getRunCount() {
        // 0 before the first setRunCount call.
        return preferences.getInt("run_count", 0);
    }

    public void setRunCount(int runCount) {
        put("run_count", runCount);
    }

    public boolean isBetaUser() {
        // Defaults to false when never set.
        return preferences.getBoolean("beta_user", false);
    }

    public void setBetaUser(boolean betaUser) {
        put("beta_user", betaUser);
    }

    public boolean isOpenForOpportunities() {
        return preferences.getBoolean("open_for_opportunities", false);
    }

    public void setOpenForOpportunities(boolean open) {
        put("open_for_opportunities", open);
    }

    public void setEmailVerified(int verified) {
        // Stored as an int, so it must be read back with getInt.
        put("email_verified", verified);
    }

    public void setContactVerified(int verified) {
        put("contact_verified", verified);
    }

    public void setWifiStatus(String status) {
        // Stored as a String under wifi_status.
        put("wifi_status", status);
    }

    public void setDoNotConnect(boolean doNotConnect) {
        put("do_not_connect", doNotConnect);
    }

    public void setRealtimeOffset(long offset) {
        // There is no long overload of put, so this writes directly. Reading the key with getInt
        // instead of getLong throws ClassCastException.
        preferences.edit().putLong("realtime_offset", offset).apply();
    }

    public int getHideVideo() {
        // Stored as an int with a default of 0.
        return preferences.getInt("hide_video", 0);
    }

    public void setHideVideo(int hideVideo) {
        put("hide_video", hideVideo);
    }

    public String getWatchTime() {
        return preferences.getString("watch_time", null);
    }

    public void setWatchTime(String watchTime) {
        put("watch_time", watchTime);
    }

    public boolean showUploadBadge() {
        // Each badge flag defaults to false, so no badge shows until a setter stores true.
        return preferences.getBoolean("upload_badge", false);
    }

    public void setUploadBadge(boolean show) {
        put("upload_badge", show);
    }

    public boolean showProfileBadge() {
        return preferences.getBoolean("profile_badge", false);
    }

    public void setProfileBadge(boolean show) {
        put("profile_badge", show);
    }

    public boolean showNoticeBadge() {
        return preferences.getBoolean("notice_badge", false);
    }

    public void setNoticeBadge(boolean show) {
        put("notice_badge", show);
    }

    public boolean showInviteBadge() {
        return preferences.getBoolean("invite_badge", false);
    }

    public void setInviteBadge(boolean show) {
        put("invite_badge", show);
    }

    public boolean showConnectionBadge() {
        return preferences.getBoolean("connection_badge", false);
    }

    public void setConnectionBadge(boolean show) {
        put("connection_badge", show);
    }

    public boolean showViewBadge() {
        return preferences.getBoolean("view_badge", false);
    }

    public void setViewBadge(boolean show) {
        put("view_badge", show);
    }

    public void setChatBadge(boolean show) {
        put("chat_badge", show);
    }

    public void setImpBadge(boolean show) {
        put("imp_badge", show);
    }

    public int getNoticeCount() {
        // 0 until a count is saved.
        return preferences.getInt("notice_count", 0);
    }

    public void setNoticeCount(int count) {
        put("notice_count", count);
    }

    public String getBranches() {
        // Defaults to "" rather than null, so callers can call string methods on the result
        // without a null check.
        return preferences.getString("branches", "");
    }

    public void setBranches(String branches) {
        put("branches", branches);
    }

    public String getBranchKeys() {
        return preferences.getString("branch_keys", "");
    }

    public void setBranchKeys(String branchKeys) {
        put("branch_keys", branchKeys);
    }

    public String getProjectCategories() {
        return preferences.getString("project_categories", "");
    }

    public void setProjectCategories(String categories) {
        put("project_categories", categories);
    }

    public String getProjectSubCategories() {
        // Same empty-string default as the other list-like keys.
        return preferences.getString("project_sub_categories", "");
    }

    public void setProjectSubCategories(String subCategories) {
        put("project_sub_categories", subCategories);
    }

    public String getLocations() {
        return preferences.getString("locations", "");
    }

    public void setLocations(String locations) {
        put("locations", locations);
    }

    public String getSkills() {
        return preferences.getString("skills", "");
    }

    public void setSkills(String skills) {
        put("skills", skills);
    }

    public int getFacultyVersion() {
        // 0 until a faculty version has been stored.
        return preferences.getInt("faculty_version", 0);
    }

    public void setFacultyVersion(int version) {
        put("faculty_version", version);
    }

    public void setSyllabusVersion(int version) {
        // Each version key is stored as an int, so it must be read back with getInt.
        put("syllabus_version", version);
    }

    public void setCommitteesVersion(int version) {
        put("committees_version", version);
    }

    public void setWorkshopsVersion(int version) {
        put("workshops_version", version);
    }
}
