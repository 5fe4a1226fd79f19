/* Stand-in for the SIP engine's IceState (org.linphone.core). */
package org.linphone.core;

public enum IceState { NotActivated, Failed, InProgress, HostConnection, ReflexiveConnection, RelayConnection }
