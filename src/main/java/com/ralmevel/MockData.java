package com.ralmevel;

/**
 * Demo-mode values. All null: demo mode is off, so no field is prefilled and no server answer
 * is replaced.
 */
public class MockData {
    public static String userData = null;
    public static String t_usId = null;
    public static String t_passwd = null;
    public static String t_mobile = null;
    public static String DoTokenChangePIN = null;
    public static String DoGETActivation = null;
}
