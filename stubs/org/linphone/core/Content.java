/* Stand-in for the SIP engine's Content (org.linphone.core): the body of a SIP message. */
package org.linphone.core;

public interface Content {
    default String getUtf8Text() { return null; }
}
