/*
 * Holds one skill with an int sid, a title and two int values. sid and title are fixed by the
 * constructor because no setters exist for them, while eCount and isEndorsed can change afterward.
 */
package com.ralnerio.hub.models;

import java.io.Serializable;

public class Skill implements Serializable {
    private int sid;
    private String title;
    private int eCount;
    private int isEndorsed;

    public Skill(int sid, String title, int eCount, int isEndorsed) {
        this.sid = sid;
        this.title = title;
        this.eCount = eCount;
        this.isEndorsed = isEndorsed;
    }

    public int getSid() {
        return sid;
    }

    public String getTitle() {
        return title;
    }

    public int geteCount() {
        return eCount;
    }

    public void seteCount(int eCount) {
        this.eCount = eCount;
    }

    public int getIsEndorsed() {
        return isEndorsed;
    }

    public void setIsEndorsed(int isEndorsed) {
        this.isEndorsed = isEndorsed;
    }
}
