/* Stand-in for the SIP engine's ErrorInfo (org.linphone.core); the app only passes it on. */
package org.linphone.core;

public interface ErrorInfo {
}
