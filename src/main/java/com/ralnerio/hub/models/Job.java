/*
 * Holds one job listing: numeric jid, title, company, logo, location, deadline, timestamp and an
 * int isApplied.
 */
package com.ralnerio.hub.models;

public class Job {
    /**
     * jid is the only identifier the class stores.
     */
    private int jid;
    private String title;
    private String company;
    private String logo;
    private String location;
    /**
     * deadline and timestamp are kept as Strings; nothing here parses or compares them.
     */
    private String deadline;
    private String timestamp;
    /**
     * isApplied is an int rather than a boolean and is stored without a range check.
     */
    private int isApplied;

    /**
     * Leaves jid and isApplied at 0 and the Strings null until the setters are called.
     */
    public Job() {
    }

    /**
     * Takes eight positional arguments, six of them Strings, so the argument order decides which
     * field each value lands in.
     */
    public Job(int jid, String title, String company, String logo, String location, String deadline, String timestamp, int isApplied) {
        this.jid = jid;
        this.title = title;
        this.company = company;
        this.logo = logo;
        this.location = location;
        this.deadline = deadline;
        this.timestamp = timestamp;
        this.isApplied = isApplied;
    }

    public int getJid() {
        return jid;
    }

    public void setJid(int jid) {
        this.jid = jid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getIsApplied() {
        return isApplied;
    }

    public void setIsApplied(int isApplied) {
        this.isApplied = isApplied;
    }
}
