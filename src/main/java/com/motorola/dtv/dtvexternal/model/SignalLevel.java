package com.motorola.dtv.dtvexternal.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class with the information about the current signal level.
 */
public class SignalLevel {

    /**
     * These keys are shared by the string constructor and toJSon(). Renaming one breaks round
     * trips with existing JSON, and the keys are case-sensitive.
     */
    private static final String JSON_RSSI = "rssi";
    private static final String JSON_BERA = "berA";
    private static final String JSON_BERB = "berB";
    private static final String JSON_PERA = "perA";
    private static final String JSON_PERB = "perB";

    private double rssi;
    private int berA;
    private int berB;
    private int perA;
    private int perB;

    /**
     * Builds an instance of SignalLevel that is initialized with the information
     * already present in the JSON string given as parameter.
     *
     * @param json The JSON with the signal level information to be loaded.
     */
    public SignalLevel(String json) {
        // A null or unparseable string leaves all values at zero. Parsing stops at the first
        // missing key, so a JSON without "perA" keeps rssi, berA and berB and leaves perA and perB
        // at zero.
        if (json != null) {
            try {
                JSONObject jo = new JSONObject(json);
                rssi = jo.getDouble(JSON_RSSI);
                berA = jo.getInt(JSON_BERA);
                berB = jo.getInt(JSON_BERB);
                perA = jo.getInt(JSON_PERA);
                perB = jo.getInt(JSON_PERB);
            } catch (JSONException e) {
                // Nothing to do
            }
        }
    }

    /**
     * Builds an instance of SignalLevel that is initialized with the information
     * given as parameter.
     *
     * @param rssi The RSSI of the current channel.
     * @param berA The BER A of the current channel.
     * @param berB The BER B of the current channel.
     * @param perA The PER A of the current channel.
     * @param perB The PER B of the current channel.
     */
    public SignalLevel(double rssi, int berA, int berB, int perA, int perB) {
        this.rssi = rssi;
        this.berA = berA;
        this.berB = berB;
        this.perA = perA;
        this.perB = perB;
    }

    /**
     * Returns the current signal strength.
     * */
    public double getRssi() {
        return rssi;
    }

    /**
     * Returns the current signal BER A.
     * */
    public int getBerA() {
        return berA;
    }

    /**
     * Returns the current signal BER B.
     * */
    public int getBerB() {
        return berB;
    }

    /**
     * Returns the current signal PER A.
     * */
    public int getPerA() {
        return perA;
    }

    /**
     * Returns the current signal PER B.
     * */
    public int getPerB() {
        return perB;
    }

    /**
     * Retrieves the json representation of this signal level.
     *
     * @return The json representation of this signal level
     */
    public JSONObject toJSon() {
        JSONObject json = new JSONObject();

        try {
            // put() rejects a NaN or infinite double with a JSONException, so such an rssi makes
            // toJSon() return null.
            json.put(JSON_RSSI, rssi);
            json.put(JSON_BERA, berA);
            json.put(JSON_BERB, berB);
            json.put(JSON_PERA, perA);
            json.put(JSON_PERB, perB);
        } catch (JSONException e) {
            json = null;
        }

        return json;
    }

}
