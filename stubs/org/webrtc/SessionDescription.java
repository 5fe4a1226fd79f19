/* Stand-in for WebRTC's SessionDescription (org.webrtc): an SDP text and its kind. */
package org.webrtc;

public class SessionDescription {
    /** Kinds of description. */
    public enum Type { OFFER, PRANSWER, ANSWER, ROLLBACK }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
