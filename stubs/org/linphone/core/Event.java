/* Stand-in for the SIP engine's Event (org.linphone.core): a SIP subscription. */
package org.linphone.core;

public interface Event {
    default void terminate() { }
}
