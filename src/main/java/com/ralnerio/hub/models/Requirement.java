/*
 * Holds one requirement entry: an int id and five Strings. They are set either through the full
 * constructor or through setters after the no-argument one, which leaves id 0 and the Strings
 * null.
 */
package com.ralnerio.hub.models;

import java.io.Serializable;

/**
 * Serializable with no declared serialVersionUID, so the JVM derives one from the class shape;
 * adding or removing fields makes older serialized forms unreadable.
 */
public class Requirement implements Serializable {
    private int id;
    private String title;
    private String description;
    private String type;
    /**
     * quantity is a String, so any count must be parsed before arithmetic.
     */
    private String quantity;
    private String link;

    public Requirement() {
    }

    public Requirement(int id, String title, String description, String type, String quantity, String link) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.type = type;
        this.quantity = quantity;
        this.link = link;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
