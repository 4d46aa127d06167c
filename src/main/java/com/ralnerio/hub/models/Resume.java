/*
 * Holds a resume's details as thirteen Strings. They are filled either all at once by the
 * thirteen-argument constructor or one by one through setters after the no-argument constructor,
 * which leaves each field null. Accessors store and return values unchanged.
 */
package com.ralnerio.hub.models;

public class Resume {
    private String sqlId;
    private String name;
    private String gender;
    /**
     * dob is kept as a String, and no date parsing or format check happens here.
     */
    private String dob;
    /**
     * Accessors for mStatus, pAddress and cAddress keep the lowercase letter, as in getmStatus and
     * setpAddress. Code that looks accessors up by name must use these exact spellings.
     */
    private String mStatus;
    private String bloodGroup;
    private String summary;
    private String email;
    private String contact;
    private String profile;
    private String pAddress;
    private String cAddress;
    private String hobbies;

    public Resume() {
    }

    /**
     * All thirteen parameters are Strings, so passing two in swapped order, for example pAddress
     * and cAddress, compiles and stores them in the wrong fields. Follow the declared order
     * exactly.
     */
    public Resume(String sqlId, String name, String gender, String dob, String mStatus, String bloodGroup, String summary, String email, String contact, String profile, String pAddress, String cAddress, String hobbies) {
        this.sqlId = sqlId;
        this.name = name;
        this.gender = gender;
        this.dob = dob;
        this.mStatus = mStatus;
        this.bloodGroup = bloodGroup;
        this.summary = summary;
        this.email = email;
        this.contact = contact;
        this.profile = profile;
        this.pAddress = pAddress;
        this.cAddress = cAddress;
        this.hobbies = hobbies;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getmStatus() {
        return mStatus;
    }

    public void setmStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public String getBloodGroup() {
        return bloodGroup;
    }

    public void setBloodGroup(String bloodGroup) {
        this.bloodGroup = bloodGroup;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getpAddress() {
        return pAddress;
    }

    public void setpAddress(String pAddress) {
        this.pAddress = pAddress;
    }

    public String getcAddress() {
        return cAddress;
    }

    public void setcAddress(String cAddress) {
        this.cAddress = cAddress;
    }

    public String getHobbies() {
        return hobbies;
    }

    public void setHobbies(String hobbies) {
        this.hobbies = hobbies;
    }
}
