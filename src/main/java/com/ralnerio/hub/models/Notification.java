/*
 * Holds one notification: numeric nid, sender, type, pid, commentId, replyId, title, link,
 * details, timestamp and an int isSeen. It implements Serializable.
 */
package com.ralnerio.hub.models;

import java.io.Serializable;

/**
 * There is only a no-argument constructor, so all values arrive through setters and any that are
 * never set stay 0 or null.
 */
public class Notification implements Serializable {
    private int nid;
    private String fromUser;
    private String type;
    private String pid;
    /**
     * pid, commentId and replyId are Strings, separate from the int nid.
     */
    private String commentId;
    private String replyId;
    private String title;
    private String link;
    private String details;
    private String timestamp;
    /**
     * isSeen is an int that stays 0 until setIsSeen is called, and it is stored without a range
     * check.
     */
    private int isSeen;

    public Notification() {
    }

    public int getNid() {
        return nid;
    }

    public void setNid(int nid) {
        this.nid = nid;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    /**
     * replyId can be set here but has no getter, so its value can only be read back through the
     * serialized form.
     */
    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getIsSeen() {
        return isSeen;
    }

    public void setIsSeen(int isSeen) {
        this.isSeen = isSeen;
    }
}
