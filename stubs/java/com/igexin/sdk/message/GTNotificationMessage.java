package com.igexin.sdk.message;

/**
 * Stand-in for Getui's notification message (the app ignores it).
 */
public class GTNotificationMessage {
}
