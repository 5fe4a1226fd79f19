package org.jivesoftware.smackx;

/**
 * Declares no fields or methods.
 */
public class DummySSLSocketFactory {
}
