/* Stand-in for the SIP engine's PresenceModel (org.linphone.core): presence a contact reported. */
package org.linphone.core;

public interface PresenceModel {
    /** The note in this language (null: any). */
    PresenceNote getNote(String lang);
}
