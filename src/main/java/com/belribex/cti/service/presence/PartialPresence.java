/*
 * Error presence that also keeps a presence's type, show, status, location and until, taking its
 * exception from the given error. Device show, connection info and profile data are not copied.
 * err must be non-null because its exception is read first.
 */
package com.belribex.cti.service.presence;

public class PartialPresence extends ErrorPresence {

    private ErrorPresence error;

    public PartialPresence(Presence presence, ErrorPresence err) {
        super(err.getException());
        this.setType(presence.getType());
        this.setShow(presence.getShow());
        this.setStatus(presence.getStatus());
        this.setLocation(presence.getLocation());
        this.setUntil(presence.getUntil());
        this.error = err;
    }

    public ErrorPresence getError() {
        return error;
    }

    @Override
    public String toString() {
        return "PartialPresence{" +
                "error=" + error +
                '}';
    }
}
