/* Stand-in for the SIP engine's SubscriptionState (org.linphone.core). */
package org.linphone.core;

public enum SubscriptionState { None, OutgoingProgress, IncomingReceived, Pending, Active, Terminated, Error, Expiring }
