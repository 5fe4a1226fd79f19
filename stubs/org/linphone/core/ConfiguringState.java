/* Stand-in for the SIP engine's ConfiguringState (org.linphone.core). */
package org.linphone.core;

public enum ConfiguringState { Successful, Failed, Skipped }
