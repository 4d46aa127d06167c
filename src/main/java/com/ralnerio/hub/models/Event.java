/*
 * Holds an event's id, name, logo, link, details and bLink, all set once by the constructor; it
 * implements Serializable.
 */
package com.ralnerio.hub.models;

import java.io.Serializable;

public class Event implements Serializable {
    private int id;
    private String name;
    private String logo;
    private String link;
    private String details;
    private String bLink;

    /**
     * There are no setters, so the values given here stay fixed.
     */
    public Event(int id, String name, String logo, String link, String details, String bLink) {
        this.id = id;
        this.name = name;
        this.logo = logo;
        this.link = link;
        this.details = details;
        this.bLink = bLink;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getbLink() {
        return bLink;
    }
}
