/* Stand-in for the SIP engine's GlobalState (org.linphone.core). */
package org.linphone.core;

public enum GlobalState { Off, Startup, On, Shutdown, Configuring }
