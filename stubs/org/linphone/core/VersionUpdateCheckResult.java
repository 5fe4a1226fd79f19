/* Stand-in for the SIP engine's VersionUpdateCheckResult (org.linphone.core). */
package org.linphone.core;

public enum VersionUpdateCheckResult { UpToDate, NewVersionAvailable, Error }
