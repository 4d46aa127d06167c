/*
 * Holds one committee's id, name, description, logo, cover image, contact, team text, web page
 * link and other info. Every value comes from the constructor and there are no setters, so an
 * instance does not change after it is built. It implements Serializable.
 */
package com.ralnerio.hub.models;

import java.io.Serializable;

public class Committee implements Serializable {
    private int id;
    private String name;
    private String description;
    private String logo;
    private String coverImage;
    private String contact;
    private String aboutTeam;
    private String webPageLink;
    private String otherInfo;

    /**
     * Takes nine positional arguments, all Strings except id, so the argument order alone maps
     * each value to its field.
     */
    public Committee(int id, String name, String description, String logo, String coverImage, String contact, String aboutTeam, String webPageLink, String otherInfo) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.logo = logo;
        this.coverImage = coverImage;
        this.contact = contact;
        this.aboutTeam = aboutTeam;
        this.webPageLink = webPageLink;
        this.otherInfo = otherInfo;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getContact() {
        return contact;
    }

    public String getAboutTeam() {
        return aboutTeam;
    }

    public String getWebPageLink() {
        return webPageLink;
    }

    public String getOtherInfo() {
        return otherInfo;
    }
}
