/*
 * Holds one chat summary: the other party's uid, name and dp, an int status and count, the last
 * message and its timestamp, a type, and the int fields isBlocked, isMuted, flagD and flagA. It
 * implements Serializable, so instances can be written with Java serialization.
 */
package com.ralnerio.hub.models;

import java.io.Serializable;

public class Chat implements Serializable {
    private String uid;
    private String name;
    private String dp;
    /**
     * status and count are ints taken as given, with no range or sign check.
     */
    private int status;
    private int count;
    private String lastMessage;
    private String timestamp;
    private String type;
    /**
     * isBlocked is an int rather than a boolean and stores whatever number it is given.
     */
    private int isBlocked;
    private int isMuted;
    private int flagD;
    private int flagA;

    /**
     * isMuted, flagD and flagA have no setters, so an instance built here keeps them at 0.
     */
    public Chat() {
    }

    /**
     * This is the only way to set isMuted, flagD and flagA; the arguments follow the field order.
     */
    public Chat(String uid, String name, String dp, int status, int count, String lastMessage, String timestamp, String type, int isBlocked, int isMuted, int flagD, int flagA) {
        this.uid = uid;
        this.name = name;
        this.dp = dp;
        this.status = status;
        this.count = count;
        this.lastMessage = lastMessage;
        this.timestamp = timestamp;
        this.type = type;
        this.isBlocked = isBlocked;
        this.isMuted = isMuted;
        this.flagD = flagD;
        this.flagA = flagA;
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

    public String getDp() {
        return dp;
    }

    public void setDp(String dp) {
        this.dp = dp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getIsBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(int isBlocked) {
        this.isBlocked = isBlocked;
    }

    public int getIsMuted() {
        return isMuted;
    }

    public int getFlagD() {
        return flagD;
    }

    public int getFlagA() {
        return flagA;
    }
}
