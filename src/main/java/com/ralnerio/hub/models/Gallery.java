/*
 * Holds one gallery item's id, credits text, link and timestamp.
 */
package com.ralnerio.hub.models;

public class Gallery {
    private int id;
    private String credits;
    private String link;
    private String timestamp;

    /**
     * All four values are fixed here, since the class has no setters.
     */
    public Gallery(int id, String credits, String link, String timestamp) {
        this.id = id;
        this.credits = credits;
        this.link = link;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public String getCredits() {
        return credits;
    }

    public String getLink() {
        return link;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
