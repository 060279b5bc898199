/*
 * Groups shared exception types; NotImplementedException is an unchecked RuntimeException with the
 * four usual constructor forms, so callers need not declare it.
 */
package com.bellenor.liban.base;

public class Exceptions {
    public static class NotImplementedException extends RuntimeException {
        public NotImplementedException() {}

        public NotImplementedException(String message) {
            super(message);
        }

        public NotImplementedException(Throwable cause) {
            super(cause);
        }

        public NotImplementedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
