/* Stand-in for the SIP engine's UpnpState (org.linphone.core). */
package org.linphone.core;

public enum UpnpState { Idle, Pending, Adding, Removing, NotAvailable, Ok, Ko, Blacklisted }
