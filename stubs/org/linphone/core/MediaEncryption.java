/* Stand-in for the SIP engine's MediaEncryption (org.linphone.core). */
package org.linphone.core;

public enum MediaEncryption { None, SRTP, ZRTP, DTLS }
