/* Stand-in for the SIP engine's RegistrationState (org.linphone.core). */
package org.linphone.core;

public enum RegistrationState { None, Progress, Ok, Cleared, Failed }
