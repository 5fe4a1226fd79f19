/* Stand-in for the SIP engine's AuthMethod (org.linphone.core). */
package org.linphone.core;

public enum AuthMethod { HttpDigest, Tls }
