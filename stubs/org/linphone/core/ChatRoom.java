/* Stand-in for the SIP engine's ChatRoom (org.linphone.core); the app only passes it on. */
package org.linphone.core;

public interface ChatRoom {
    /** States of a chat room. */
    enum State { None, Instantiated, CreationPending, Created, CreationFailed, TerminationPending, Terminated, TerminationFailed, Deleted }
}
