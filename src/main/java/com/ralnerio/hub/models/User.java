/*
 * Holds one user's profile as mutable properties. It is filled either by the twenty-three-argument
 * constructor or through setters after the no-argument constructor, which leaves Strings null and
 * ints 0. Every accessor stores or returns its value unchanged, with no validation or derived
 * fields. Any relation between fields is kept only by the code that sets them.
 */
package com.ralnerio.hub.models;

import java.io.Serializable;

/**
 * Serializable without a declared serialVersionUID, so the JVM derives one from the fields.
 * Adding, removing or retyping a field makes previously serialized instances fail to load with
 * InvalidClassException.
 */
public class User implements Serializable {
    /**
     * Two identifiers coexist: id is an int and sqlId is a String, and nothing here ties one to
     * the other.
     */
    private int id;
    private String sqlId;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * sEmail is a separate field from email, and its accessors are spelled getsEmail and
     * setsEmail.
     */
    private String sEmail;
    private String dp;
    private String username;
    private String introVideo;
    /**
     * college is an int and collegeName is a String, held independently. Setting one leaves the
     * other stale unless the caller updates both.
     */
    private int college;
    private String collegeName;
    private int type;
    private String headline;
    private String organization;
    /**
     * startYear reads 0 when unset, which can't be told apart from an explicit 0.
     */
    private int startYear;
    private String currentLocation;
    private String referralCode;
    private String fcmToken;
    /**
     * cvCount and mutualConnections are plain ints, and no bound stops a negative value.
     */
    private int cvCount;
    private String contact;
    private String branchSem;
    /**
     * privacies and branchSem are single Strings, so any per-item structure inside them must be
     * encoded and decoded by callers.
     */
    private String privacies;
    private int mutualConnections;

    public User() {
    }

    /**
     * Parameters follow field declaration order. With many adjacent Strings, such as firstName and
     * lastName or email and sEmail, a swapped pair compiles and lands in the wrong fields. Ints
     * sit at the college, type, startYear, cvCount and mutualConnections positions, so a String
     * shifted onto one of those fails to compile, while shifts among Strings don't.
     */
    public User(int id, String sqlId, String firstName, String lastName, String email, String sEmail, String dp, String username, String introVideo, int college, String collegeName, int type, String headline, String organization, int startYear, String currentLocation, String referralCode, String fcmToken, int cvCount, String contact, String branchSem, String privacies, int mutualConnections) {
        this.id = id;
        this.sqlId = sqlId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.sEmail = sEmail;
        this.dp = dp;
        this.username = username;
        this.introVideo = introVideo;
        this.college = college;
        this.collegeName = collegeName;
        this.type = type;
        this.headline = headline;
        this.organization = organization;
        this.startYear = startYear;
        this.currentLocation = currentLocation;
        this.referralCode = referralCode;
        this.fcmToken = fcmToken;
        this.cvCount = cvCount;
        this.contact = contact;
        this.branchSem = branchSem;
        this.privacies = privacies;
        this.mutualConnections = mutualConnections;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSqlId() {
        return sqlId;
    }

    public void setSqlId(String sqlId) {
        this.sqlId = sqlId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getsEmail() {
        return sEmail;
    }

    public void setsEmail(String sEmail) {
        this.sEmail = sEmail;
    }

    public String getDp() {
        return dp;
    }

    public void setDp(String dp) {
        this.dp = dp;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIntroVideo() {
        return introVideo;
    }

    public void setIntroVideo(String introVideo) {
        this.introVideo = introVideo;
    }

    public int getCollege() {
        return college;
    }

    public void setCollege(int college) {
        this.college = college;
    }

    public String getCollegeName() {
        return collegeName;
    }

    public void setCollegeName(String collegeName) {
        this.collegeName = collegeName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public int getStartYear() {
        return startYear;
    }

    public void setStartYear(int startYear) {
        this.startYear = startYear;
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(String currentLocation) {
        this.currentLocation = currentLocation;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public int getCvCount() {
        return cvCount;
    }

    public void setCvCount(int cvCount) {
        this.cvCount = cvCount;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getBranchSem() {
        return branchSem;
    }

    public void setBranchSem(String branchSem) {
        this.branchSem = branchSem;
    }

    public String getPrivacies() {
        return privacies;
    }

    public void setPrivacies(String privacies) {
        this.privacies = privacies;
    }

    public int getMutualConnections() {
        return mutualConnections;
    }

    public void setMutualConnections(int mutualConnections) {
        this.mutualConnections = mutualConnections;
    }
}
