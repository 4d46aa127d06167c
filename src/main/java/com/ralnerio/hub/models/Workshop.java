/*
 * Holds one workshop as six Strings set only by the constructor. No setters exist, so an instance
 * doesn't change after creation, and name, logo and contentLink are readable through getters.
 */
package com.ralnerio.hub.models;

public class Workshop {
    private String name;
    private String logo;
    private String contentLink;
    private String details;
    private String timestamp;
    private String type;

    public Workshop(String name, String logo, String contentLink, String details, String timestamp, String type) {
        this.name = name;
        this.logo = logo;
        this.contentLink = contentLink;
        this.details = details;
        this.timestamp = timestamp;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getContentLink() {
        return contentLink;
    }
}
