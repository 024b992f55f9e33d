/*
 * Both fields are public and start as null until the detector writes into the instance passed to
 * it.
 */
package com.elvetia.action.face;

/**
 * The native detector's log: its file name (ending ".log") and bytes, filled by getLog.
 */
public class LogText {
    public String name;
    public byte[] data;
}
