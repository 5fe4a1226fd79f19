/* Stand-in for the SIP engine's AVPFMode (org.linphone.core). */
package org.linphone.core;

public enum AVPFMode { Default, Disabled, Enabled }
