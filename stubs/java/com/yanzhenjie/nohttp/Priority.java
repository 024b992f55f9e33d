package com.yanzhenjie.nohttp;

/** Kept on the request; the stand-in's queues run requests in the order they were added. */
public enum Priority {
    LOW, DEFAULT, HIGH, HIGHEST
}
