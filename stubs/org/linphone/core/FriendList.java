/* Stand-in for the SIP engine's FriendList (org.linphone.core); the app only passes it on. */
package org.linphone.core;

public interface FriendList {
}
