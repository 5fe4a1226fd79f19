package com.belribex;

/**
 * Thrown when a PBX answer does not have the expected structure; the message holds the raw answer.
 */
public class ServerErrorException extends Exception {
    public ServerErrorException(String response) {
        super(response);
    }
}
