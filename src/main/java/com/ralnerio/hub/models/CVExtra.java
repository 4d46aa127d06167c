/*
 * Holds one CV entry: its title, logo, institute, board, time range, marks, description, type,
 * attachment list and an int visibility. Each field has a getter and a setter, and it can be built
 * empty and filled in, or built whole. It implements Serializable, so writing an instance also
 * writes its attachments list, and that works only if the Requirement elements are serializable
 * too.
 */
package com.ralnerio.hub.models;

import java.io.Serializable;
import java.util.ArrayList;

public class CVExtra implements Serializable {
    private int id;
    private String title;
    private String logo;
    private String institute;
    private String board;
    /**
     * from_time, to_time, marks and m_marks are stored as plain Strings; nothing here parses,
     * compares or validates them.
     */
    private String from_time;
    private String to_time;
    private String marks;
    private String m_marks;
    private String description;
    private String type;
    /**
     * The list is kept by reference: the getter returns the same list that was set, so changes
     * made through it show up in this object.
     */
    private ArrayList<Requirement> attachments;
    /**
     * visibility is an int taken as given, with no range check.
     */
    private int visibility;

    /**
     * Leaves id and visibility at 0 and every reference field null until the setters are called.
     */
    public CVExtra() {
    }

    /**
     * Thirteen positional arguments, ten of them Strings, so swapping neighbours such as from_time
     * and to_time still compiles and silently stores them in the wrong fields.
     */
    public CVExtra(int id, String title, String logo, String institute, String board, String from_time, String to_time, String marks, String m_marks, String description, String type, ArrayList<Requirement> attachments, int visibility) {
        this.id = id;
        this.title = title;
        this.logo = logo;
        this.institute = institute;
        this.board = board;
        this.from_time = from_time;
        this.to_time = to_time;
        this.marks = marks;
        this.m_marks = m_marks;
        this.description = description;
        this.type = type;
        this.attachments = attachments;
        this.visibility = visibility;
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

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getInstitute() {
        return institute;
    }

    public void setInstitute(String institute) {
        this.institute = institute;
    }

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public String getFrom_time() {
        return from_time;
    }

    public void setFrom_time(String from_time) {
        this.from_time = from_time;
    }

    public String getTo_time() {
        return to_time;
    }

    public void setTo_time(String to_time) {
        this.to_time = to_time;
    }

    public String getMarks() {
        return marks;
    }

    public void setMarks(String marks) {
        this.marks = marks;
    }

    public String getM_marks() {
        return m_marks;
    }

    public void setM_marks(String m_marks) {
        this.m_marks = m_marks;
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

    public ArrayList<Requirement> getAttachments() {
        return attachments;
    }

    public void setAttachments(ArrayList<Requirement> attachments) {
        this.attachments = attachments;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }
}
