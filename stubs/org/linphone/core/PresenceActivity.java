/* Stand-in for the SIP engine's PresenceActivity (org.linphone.core); the app only passes it on. */
package org.linphone.core;

public interface PresenceActivity {
    /** Kinds of presence activity. */
    enum Type { Online, Away, Busy, OnThePhone, Meeting, Offline }
}
