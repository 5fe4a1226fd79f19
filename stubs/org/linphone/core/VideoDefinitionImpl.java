/* Stand-in for the SIP engine's VideoDefinition (org.linphone.core): a video size. */
package org.linphone.core;

class VideoDefinitionImpl implements VideoDefinition {
    /** The app's wrappers read this field by reflection; the stand-in has no native object. */
    private long nativePtr;
    private final int width;
    private final int height;
    private final String name;

    VideoDefinitionImpl(int width, int height, String name) {
        this.width = width;
        this.height = height;
        this.name = name;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public String getName() {
        return name;
    }
}
