/*
 * Error presence that adds nothing to ErrorPresence beyond its own class and keeps the given
 * exception.
 */
package com.belribex.cti.service.presence;

public class AuthenticationErrorPresence extends ErrorPresence {

    public AuthenticationErrorPresence(Exception exception) {
        super(exception);
    }
}
