/*
 * Holds one document box record: id, title, description, a files value held as a single String, a
 * String visibility and a timestamp. It implements Serializable. id, visibility and timestamp have
 * setters and no getters, so their values can only be read back through the serialized form.
 */
package com.ralnerio.hub.models;

import java.io.Serializable;

public class DocBox implements Serializable {
    private int id;
    private String title;
    private String description;
    /**
     * files is one String, and nothing here splits or parses it.
     */
    private String files;
    private String visibility;
    private String timestamp;

    /**
     * Leaves id at 0 and the Strings null until the setters are called.
     */
    public DocBox() {
    }

    public DocBox(int id, String title, String description, String files, String visibility, String timestamp) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.files = files;
        this.visibility = visibility;
        this.timestamp = timestamp;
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

    public String getFiles() {
        return files;
    }

    public void setFiles(String files) {
        this.files = files;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
