/* Stand-in for the SIP engine's XmlRpcSession (org.linphone.core); the app only passes it on. */
package org.linphone.core;

public interface XmlRpcSession {
}
