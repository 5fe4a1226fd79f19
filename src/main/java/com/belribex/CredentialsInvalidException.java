package com.belribex;

/**
 * Thrown when a service rejects the token or session it was given, so a caller may retry with new
 * credentials.
 */
public class CredentialsInvalidException extends Exception {
    public CredentialsInvalidException() {
        super();
    }
}
