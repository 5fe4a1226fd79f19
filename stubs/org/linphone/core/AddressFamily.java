/* Stand-in for the SIP engine's AddressFamily (org.linphone.core). */
package org.linphone.core;

public enum AddressFamily { Inet, Inet6, Unspec }
