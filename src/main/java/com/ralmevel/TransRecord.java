/*
 * One usage-history entry, listed by HistoryFragment and handed to UseDatailFragment on a tap.
 */
package com.ralmevel;

public class TransRecord implements java.io.Serializable {
    public long authtime;          // UTC milliseconds
    public boolean authResult;
    public String authFunction;
    public String AuthData;
    public String AuthResultDesc;
}
