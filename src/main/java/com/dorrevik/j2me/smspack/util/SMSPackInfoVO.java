/*
 * Holds one message pack's settings as plain fields behind getters and setters, with no checks or
 * logic of its own; a field that is never set stays null or 0.
 */
package com.dorrevik.j2me.smspack.util;

/**
 * What SMSPackInfoReader.getSMSPackInfo returns: the fee message to send, how many times, and the
 * free message that follows it where the settings ask for one.
 */
public class SMSPackInfoVO {
    private String feeSMSNum;
    private String feeSMSContent;
    /**
     * Kept as an int, unlike the number and text fields, which are kept as Strings.
     */
    private int feeSMSUnitPrice;
    private String feeSMSTitle;
    /**
     * How many times the fee message goes out; the setter takes any int, zero and negatives
     * included.
     */
    private int feeSMSCnt;
    /**
     * Without setFreeSMSNum and setFreeSMSContent these two read back as null, for packs whose
     * settings ask for no free message.
     */
    private String freeSMSNum;
    private String freeSMSContent;

    public String getFeeSMSNum() {
        return feeSMSNum;
    }

    public void setFeeSMSNum(String feeSMSNum) {
        this.feeSMSNum = feeSMSNum;
    }

    public String getFeeSMSContent() {
        return feeSMSContent;
    }

    public void setFeeSMSContent(String feeSMSContent) {
        this.feeSMSContent = feeSMSContent;
    }

    public int getFeeSMSUnitPrice() {
        return feeSMSUnitPrice;
    }

    public void setFeeSMSUnitPrice(int feeSMSUnitPrice) {
        this.feeSMSUnitPrice = feeSMSUnitPrice;
    }

    public String getFeeSMSTitle() {
        return feeSMSTitle;
    }

    public void setFeeSMSTitle(String feeSMSTitle) {
        this.feeSMSTitle = feeSMSTitle;
    }

    public int getFeeSMSCnt() {
        return feeSMSCnt;
    }

    public void setFeeSMSCnt(int feeSMSCnt) {
        this.feeSMSCnt = feeSMSCnt;
    }

    public String getFreeSMSNum() {
        return freeSMSNum;
    }

    public void setFreeSMSNum(String freeSMSNum) {
        this.freeSMSNum = freeSMSNum;
    }

    public String getFreeSMSContent() {
        return freeSMSContent;
    }

    public void setFreeSMSContent(String freeSMSContent) {
        this.freeSMSContent = freeSMSContent;
    }
}
