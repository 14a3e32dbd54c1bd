/*
 * A checked exception with no message or cause, so any method throwing it must declare it and its
 * callers must catch or rethrow it.
 */
package com.evdetor.mobile.lib.util;

public class BadDataException extends Exception {

    public BadDataException() {
    }

}
