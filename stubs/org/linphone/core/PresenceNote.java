/* Stand-in for the SIP engine's PresenceNote (org.linphone.core): the text of a presence note. */
package org.linphone.core;

public interface PresenceNote {
    String getContent();
}
