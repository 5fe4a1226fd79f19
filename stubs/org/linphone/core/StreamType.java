/* Stand-in for the SIP engine's StreamType (org.linphone.core). */
package org.linphone.core;

public enum StreamType { Audio, Video, Text, Unknown }
