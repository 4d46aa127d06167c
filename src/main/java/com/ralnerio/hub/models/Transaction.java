/*
 * Holds one transaction record: an int id and amount plus String promo, type, details and
 * timestamp. All are set through setters after the no-argument constructor leaves the ints 0 and
 * the Strings null.
 */
package com.ralnerio.hub.models;

public class Transaction {
    private int id;
    /**
     * amount is an int with no unit or sign rule here, so fractional values can't be stored.
     */
    private int amount;
    private String promo;
    private String type;
    private String details;
    private String timestamp;

    public Transaction() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getPromo() {
        return promo;
    }

    public void setPromo(String promo) {
        this.promo = promo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
