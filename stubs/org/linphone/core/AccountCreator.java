/* Stand-in for the SIP engine's AccountCreator (org.linphone.core); the app only passes it on. */
package org.linphone.core;

public interface AccountCreator {
}
