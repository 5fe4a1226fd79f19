/*
 * Stand-in for the SIP engine's PayloadType (org.linphone.core): a codec. It declares the members the
 * app's implementation overrides, each with a default body; the stand-in itself makes none.
 */
package org.linphone.core;

public interface PayloadType {
    default String getSendFmtp() { return null; }
    default void setSendFmtp(String format) { }
    default String getRecvFmtp() { return null; }
    default void setRecvFmtp(String format) { }
    default int getChannels() { return 0; }
    default String getMimeType() { return null; }
    default String getEncoderDescription() { return null; }
    default int getClockRate() { return 0; }
    default boolean isVbr() { return false; }
    default int getNormalBitrate() { return 0; }
    default void setNormalBitrate(int value) { }
    default int enable(boolean enable) { return 0; }
    default boolean enabled() { return false; }
    default String getDescription() { return null; }
    default int getType() { return 0; }
    default int getNumber() { return 0; }
    default void setNumber(int payloadNumber) { }
    default Object getUserData() { return null; }
    default void setUserData(Object obj) { }
    default boolean isUsable() { return false; }
}
