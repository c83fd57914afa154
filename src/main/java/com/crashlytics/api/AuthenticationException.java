package com.crashlytics.api;

/**
 * Thrown when the web API refuses the credentials of a request (401 or 403), or when a request
 * needs a signed-in user and there is none.
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
