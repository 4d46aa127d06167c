/*
 * Holds one project record as mutable properties with no behaviour beyond access. Each private
 * field has a plain getter and setter that store and return the value with no check, copy or
 * conversion. The no-argument constructor leaves every String null and every int 0, so a caller
 * builds an instance by calling setters one at a time and reads back exactly what it set.
 */
package com.ralnerio.hub.models;

/**
 * Unlike Requirement, Skill, Upload and User, this class does not implement Serializable. It can't
 * be written with Java object serialization or passed where a Serializable is required.
 */
public class Project {
    /**
     * Identifiers are Strings, so compare them with equals and parse them before any numeric
     * ordering; as text, "10" sorts before "9".
     */
    private String pid;
    private String uid;
    private String title;
    private String description;
    private String coverLink;
    private String stage;
    private String tags;
    /**
     * The timestamp is stored as given, and nothing here parses or checks its format.
     */
    private String timestamp;
    private String status;
    private String category;
    private String subCategory;
    /**
     * type is an int, while status, stage and category are Strings, and no range or allowed set is
     * enforced for any of them.
     */
    private int type;
    /**
     * Counters are plain ints, so nothing stops a negative value, and an increment at
     * Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    private int likes;
    private int views;
    private int comments;
    /**
     * isLiked, isSaved and privacy are ints rather than booleans, so any int is accepted; a fresh
     * instance reads 0 for each until a setter runs.
     */
    private int isLiked;
    private int isSaved;
    private int privacy;
    private String name;
    private String headline;
    private String dp;
    /**
     * These Strings are opaque to this class. Any list or structured content they hold has to be
     * encoded and decoded by the code that sets and reads them.
     */
    private String data;
    private String requirements;
    private String credits;
    private String attachments;
    private String uploadList;
    private String unlinkList;

    public Project() {
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoverLink() {
        return coverLink;
    }

    public void setCoverLink(String coverLink) {
        this.coverLink = coverLink;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(int isLiked) {
        this.isLiked = isLiked;
    }

    public int getIsSaved() {
        return isSaved;
    }

    public void setIsSaved(int isSaved) {
        this.isSaved = isSaved;
    }

    public int getPrivacy() {
        return privacy;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getRequirements() {
        return requirements;
    }

    public void setRequirements(String requirements) {
        this.requirements = requirements;
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    public String getAttachments() {
        return attachments;
    }

    public void setAttachments(String attachments) {
        this.attachments = attachments;
    }

    public String getUploadList() {
        return uploadList;
    }

    public void setUploadList(String uploadList) {
        this.uploadList = uploadList;
    }

    public String getUnlinkList() {
        return unlinkList;
    }

    public void setUnlinkList(String unlinkList) {
        this.unlinkList = unlinkList;
    }
}
