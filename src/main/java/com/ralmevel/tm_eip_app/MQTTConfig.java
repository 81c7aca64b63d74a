/*
 * Broker settings and the builders for the topic names. Each part is upper-cased, e.g. usId
 * emp001, tokSN tm01 and session ab give TMOTP/AUTH/EMP001/TM01/AB. A null part throws
 * NullPointerException.
 */
package com.ralmevel.tm_eip_app;

import java.util.Locale;

public class MQTTConfig {
    // The broker: a setting that points at this machine (mosquitto on loopback).
    public static String host = "tcp://localhost:1883";
    public static String userName = "";
    public static String passWord = "";

    // The mqttType values of MQTTService's broadcasts.
    public static final String TOPIC_AUTH = "AUTH";
    public static final String TOPIC_APPLY_RESPONSE = "APPLY_RESPONSE";

    public static String getResponseTOPIC(String usId, String tokSN, String session) {
        return String.format("TMOTP/AUTH/%s/%s/%s", upper(usId), upper(tokSN), upper(session));
    }

    public static String getPushTOPIC(String usId, String tokSN) {
        return String.format("TMOTP/PUSH/%s/%s", upper(usId), upper(tokSN));
    }

    public static String getApplyResultTOPIC(String usId, String regCode) {
        return String.format("TMOTP/APPLY/%s/%s", upper(usId), upper(regCode));
    }

    /**
     * A fixed locale keeps letters such as i from following another language's case rules.
     */
    private static String upper(String s) {
        return s.toUpperCase(Locale.ENGLISH);
    }
}
