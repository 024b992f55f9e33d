/*
 * Declares a checked exception type that adds no fields or methods.
 */
package com.brivatia.peanuthull.throwable;

public class ConnectFailAlertDialog extends Exception {
}
