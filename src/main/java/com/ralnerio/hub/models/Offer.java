/*
 * Holds one offer's id, cid, name, cName, link, timestamp and status.
 */
package com.ralnerio.hub.models;

public class Offer {
    private int id;
    private String cid;
    private String name;
    private String cName;
    private String link;
    private String timestamp;
    /**
     * status is the only field that can change after construction, through setStatus; every other
     * field keeps the value the constructor gave it.
     */
    private String status;

    /**
     * Seven positional arguments, six of them Strings, assigned in field order.
     */
    public Offer(int id, String cid, String name, String cName, String link, String timestamp, String status) {
        this.id = id;
        this.cid = cid;
        this.name = name;
        this.cName = cName;
        this.link = link;
        this.timestamp = timestamp;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
