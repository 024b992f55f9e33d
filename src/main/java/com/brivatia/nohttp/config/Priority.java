/*
 * Four request priority levels, declared from LOW up to HIGHEST.
 */
package com.brivatia.nohttp.config;

public enum Priority {
    LOW, DEFAULT, HEIGHT, HIGHEST
}
