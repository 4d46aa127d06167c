/*
 * Holds one message: mid, sender, recipient, data, link, timestamp, status and type, all as
 * Strings. Every field except type has a getter and a setter.
 */
package com.ralnerio.hub.models;

public class Message {
    private String mid;
    private String fromUser;
    private String toUser;
    /**
     * data and link are separate Strings, and the class enforces no link between them.
     */
    private String data;
    private String link;
    private String timestamp;
    private String status;
    private String type;

    /**
     * type has no setter, so a message built here keeps a null type.
     */
    public Message() {
    }

    /**
     * This is the only way to give type a value; the eight Strings are taken in field order.
     */
    public Message(String mid, String fromUser, String toUser, String data, String link, String timestamp, String status, String type) {
        this.mid = mid;
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.data = data;
        this.link = link;
        this.timestamp = timestamp;
        this.status = status;
        this.type = type;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }
}
