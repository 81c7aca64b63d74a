package com.ralmevel;

public class TransRecord {
    public long authtime;          // UTC milliseconds
    public boolean authResult;
    public String authFunction;
    public String AuthData;
    public String AuthResultDesc;
}
