/*
 * Immutable holder for one SMS, with a phone number, message text and ID set once at construction.
 */
package com.motorola.dtv.ginga.lua.util;

public class SMSMessage {

    private final String mPhoneNumber;
    private final String mID;
    private final String mMessage;

    /**
     * The parameter order is number, text, ID, which differs from the field order.
     */
    public SMSMessage(String phoneNumber, String text, String ID) {
        mPhoneNumber = phoneNumber;
        mMessage = text;
        mID = ID;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getMessageID() {
        return mID;
    }

    public String getMessage() {
        return mMessage;
    }

}
