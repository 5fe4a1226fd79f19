package com.belribex;

/**
 * Thrown when the PBX answers an API call with an empty body, which marks a firmware without that
 * API.
 */
public class LegacyVersionException extends Exception {
    public LegacyVersionException() {
        super("The PBX does not support this API");
    }
}
