/* Stand-in for the SIP engine's EcCalibratorStatus (org.linphone.core). */
package org.linphone.core;

public enum EcCalibratorStatus { InProgress, Done, Failed, DoneNoEcho }
