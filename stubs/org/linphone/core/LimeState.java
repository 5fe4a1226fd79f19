/* Stand-in for the SIP engine's LimeState (org.linphone.core). */
package org.linphone.core;

public enum LimeState { Disabled, Mandatory, Preferred }
