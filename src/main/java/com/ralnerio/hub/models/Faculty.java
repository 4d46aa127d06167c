/*
 * Holds one faculty member's record with getters and setters for every field.
 */
package com.ralnerio.hub.models;

/**
 * There is only a no-argument constructor, so every field starts at 0 or null until its setter
 * runs.
 */
public class Faculty {
    private int id;
    /**
     * The int id and the String sqlId are separate fields, and each is set on its own.
     */
    private String sqlId;
    private String branch;
    private String name;
    private String designation;
    private String email;
    private String contact;
    private String link;

    public Faculty() {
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

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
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

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
