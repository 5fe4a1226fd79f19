/* Stand-in for the SIP engine's PresenceBasicStatus (org.linphone.core). */
package org.linphone.core;

public enum PresenceBasicStatus { Open, Closed }
