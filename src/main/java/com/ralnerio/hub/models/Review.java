/*
 * Holds one review as mutable properties: String identifiers and text, two int counts and an int
 * flag. The no-argument constructor leaves Strings null and ints 0, and every setter stores its
 * value unchanged.
 */
package com.ralnerio.hub.models;

public class Review {
    private String id;
    private String cid;
    private String uid;
    private String data;
    private String timestamp;
    private String name;
    private String headline;
    private String dp;
    /**
     * likeCount and replyCount are plain ints with no bound, and nothing here keeps them in step
     * with any actual count of likes or replies.
     */
    private int likeCount;
    private int replyCount;
    /**
     * isLiked is an int, not a boolean, so any value is accepted; it reads 0 until set.
     */
    private int isLiked;
    /**
     * type is a String here, while Project and User keep their type as an int.
     */
    private String type;

    public Review() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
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

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public int getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(int isLiked) {
        this.isLiked = isLiked;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
