/* Stand-in for the SIP engine's LogCollectionState (org.linphone.core). */
package org.linphone.core;

public enum LogCollectionState { Disabled, Enabled, EnabledWithoutPreviousLogHandler }
