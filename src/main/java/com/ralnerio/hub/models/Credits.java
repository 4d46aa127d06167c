/*
 * Holds one credits entry: id, uid, name, headline, dp, contribution text and the ints permission
 * and isApproved. It can be built empty and filled through setters, or built whole. Unlike several
 * of the other holders here, it does not implement Serializable.
 */
package com.ralnerio.hub.models;

public class Credits {
    private int id;
    private String uid;
    private String name;
    private String headline;
    private String dp;
    private String contribution;
    /**
     * permission and isApproved are plain ints with no range check; the class attaches no meaning
     * to any value.
     */
    private int permission;
    private int isApproved;

    /**
     * Leaves the ints at 0 and the Strings null until the setters are called.
     */
    public Credits() {
    }

    /**
     * Arguments follow the field order; uid, name, headline, dp and contribution are adjacent
     * Strings.
     */
    public Credits(int id, String uid, String name, String headline, String dp, String contribution, int permission, int isApproved) {
        this.id = id;
        this.uid = uid;
        this.name = name;
        this.headline = headline;
        this.dp = dp;
        this.contribution = contribution;
        this.permission = permission;
        this.isApproved = isApproved;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getDp() {
        return dp;
    }

    public void setDp(String dp) {
        this.dp = dp;
    }

    public String getContribution() {
        return contribution;
    }

    public void setContribution(String contribution) {
        this.contribution = contribution;
    }

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public int getIsApproved() {
        return isApproved;
    }

    public void setIsApproved(int isApproved) {
        this.isApproved = isApproved;
    }
}
