/*
 * Stand-in for the SIP engine's VideoDefinition (org.linphone.core); no media, no network.
 * It declares the members the app's implementations override; members that the stand-in's own
 * implementation does not give a behaviour have a default body.
 */
package org.linphone.core;

public interface VideoDefinition {
    int getWidth();
    int getHeight();
    default VideoDefinition clone_2() { return null; }
    default boolean equals(VideoDefinition other) { return false; }
    String getName();
    default Object getUserData() { return null; }
    default boolean isUndefined() { return false; }
    default void setDefinition(int width, int height) { }
    default void setHeight(int height) { }
    default void setName(String name) { }
    default void setUserData(Object data) { }
    default void setWidth(int width) { }
    default boolean strictEquals(VideoDefinition other) { return false; }
}
