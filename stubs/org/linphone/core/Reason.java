/* Stand-in for the SIP engine's Reason (org.linphone.core). */
package org.linphone.core;

public enum Reason { None, Declined, Busy, NotAnswered, NotAcceptable, TemporarilyUnavailable }
