/* Stand-in for the SIP engine's Friend (org.linphone.core): a subscribed contact and the presence it reported. */
package org.linphone.core;

public interface Friend {
    Address getAddress();

    PresenceModel getPresenceModel();
}
