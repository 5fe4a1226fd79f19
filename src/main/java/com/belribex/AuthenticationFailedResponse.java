package com.belribex;

/**
 * The user details that stand in for a login that failed (or ended); it keeps the cause.
 */
public class AuthenticationFailedResponse extends UserDetails {
    private final Exception exception;

    public AuthenticationFailedResponse(Exception exception) {
        this.exception = exception;
    }
}
