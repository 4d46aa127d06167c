/*
 * Holds one change record: process, section, numeric id, uid, title, description, quantity, type
 * and link. All values are set by the constructor and none can be changed afterwards.
 */
package com.ralnerio.hub.models;

public class Change {
    private String process;
    private String section;
    private int id;
    private String uid;
    private String title;
    private String description;
    private String quantity;
    private String type;
    private String link;

    /**
     * Takes nine positional arguments, eight of them Strings, so the argument order alone decides
     * which field each value lands in.
     */
    public Change(String process, String section, int id, String uid, String title, String description, String quantity, String type, String link) {
        this.process = process;
        this.section = section;
        this.id = id;
        this.uid = uid;
        this.title = title;
        this.description = description;
        this.quantity = quantity;
        this.type = type;
        this.link = link;
    }

    public String getProcess() {
        return process;
    }

    public String getSection() {
        return section;
    }

    public int getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }
}
