/* Stand-in for the SIP engine's PublishState (org.linphone.core). */
package org.linphone.core;

public enum PublishState { None, Progress, Ok, Error, Expiring, Cleared }
