/* Stand-in for the SIP engine's MediaDirection (org.linphone.core). */
package org.linphone.core;

public enum MediaDirection {
    Invalid(-1), Inactive(0), SendOnly(1), RecvOnly(2), SendRecv(3);

    private final int value;

    MediaDirection(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /** The direction with this value: 0 inactive, 1 send only, 2 receive only, 3 send and receive; else Invalid. */
    public static MediaDirection fromInt(int value) {
        for (MediaDirection d : values()) {
            if (d.value == value) return d;
        }
        return Invalid;
    }
}
