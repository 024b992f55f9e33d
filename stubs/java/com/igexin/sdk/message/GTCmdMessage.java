package com.igexin.sdk.message;

/**
 * Stand-in for Getui's command-result message (the app only logs it).
 */
public class GTCmdMessage {
}
