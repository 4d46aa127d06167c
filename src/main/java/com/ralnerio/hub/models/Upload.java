/*
 * Holds one upload as generic slots: int id, type and status, ten String slots and two int slots.
 * An instance is built either by the fifteen-argument constructor or through setters after the
 * no-argument one. The class gives no slot a fixed meaning, so all code that writes and reads an
 * Upload has to agree on which slot carries which value.
 */
package com.ralnerio.hub.models;

import java.io.Serializable;

/**
 * Serializable with no declared serialVersionUID, so the JVM computes one from the class shape;
 * changing fields breaks reading of instances serialized earlier.
 */
public class Upload implements Serializable {
    private int id;
    private int type;
    /**
     * type and status are ints with no allowed range enforced, and a fresh instance reads 0 for
     * both.
     */
    private int status;
    private String field1;
    private String field2;
    private String field3;
    private String field4;
    private String field5;
    private String field6;
    private String field7;
    private String field8;
    private String field9;
    private String field10;
    /**
     * Accessors for these keep the lowercase i, as in getiField1 and setiField1.
     */
    private int iField1;
    private int iField2;

    public Upload() {
    }

    /**
     * Parameters follow field order exactly: id, type, status, field1 to field10, iField1,
     * iField2. Swapping two String slots, or two int ones, compiles without complaint and silently
     * moves data into the wrong slot.
     */
    public Upload(int id, int type, int status, String field1, String field2, String field3, String field4, String field5, String field6, String field7, String field8, String field9, String field10, int iField1, int iField2) {
        this.id = id;
        this.type = type;
        this.status = status;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
        this.field6 = field6;
        this.field7 = field7;
        this.field8 = field8;
        this.field9 = field9;
        this.field10 = field10;
        this.iField1 = iField1;
        this.iField2 = iField2;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getField1() {
        return field1;
    }

    public void setField1(String field1) {
        this.field1 = field1;
    }

    public String getField2() {
        return field2;
    }

    public void setField2(String field2) {
        this.field2 = field2;
    }

    public String getField3() {
        return field3;
    }

    public void setField3(String field3) {
        this.field3 = field3;
    }

    public String getField4() {
        return field4;
    }

    public void setField4(String field4) {
        this.field4 = field4;
    }

    public String getField5() {
        return field5;
    }

    public void setField5(String field5) {
        this.field5 = field5;
    }

    public String getField6() {
        return field6;
    }

    public void setField6(String field6) {
        this.field6 = field6;
    }

    public String getField7() {
        return field7;
    }

    public void setField7(String field7) {
        this.field7 = field7;
    }

    public String getField8() {
        return field8;
    }

    public void setField8(String field8) {
        this.field8 = field8;
    }

    public String getField9() {
        return field9;
    }

    public void setField9(String field9) {
        this.field9 = field9;
    }

    public String getField10() {
        return field10;
    }

    public void setField10(String field10) {
        this.field10 = field10;
    }

    public int getiField1() {
        return iField1;
    }

    public void setiField1(int iField1) {
        this.iField1 = iField1;
    }

    public int getiField2() {
        return iField2;
    }

    public void setiField2(int iField2) {
        this.iField2 = iField2;
    }
}
