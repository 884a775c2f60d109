package com.alteza.utils;

/**
 * The last exit record as the game's scripts read it; filled by CheckApplicationExitReason.
 */
public class ApplicationExitReasonEncapsulation {
    public int reasonCode;
    public String reasonReadable;
    public int importance;
    public int status;
    public String process;
    public long timeStamp;
    public String details;
}
