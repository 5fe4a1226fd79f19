/*
 * Wraps a Linphone VideoDefinition so that width and height report the controller's current sent
 * video size, while name, flags, comparisons and every setter go to the wrapped definition. The
 * wrapped object's native pointer is read by reflection and copied into a public field during
 * construction.
 */
package com.belribex.cti.webrtc

import org.linphone.core.VideoDefinition

class WebRtcVideoDefinition(
    private val realDefinition: VideoDefinition,
    private val controller: WebRtcCallController
) : VideoDefinition {

    private val nativePtrLazy: Lazy<Long> = lazy {
        // Only the runtime class of realDefinition is searched, so a missing nativePtr field
        // throws NoSuchFieldException from the constructor.
        val field = realDefinition.javaClass.getDeclaredField("nativePtr")
        field.isAccessible = true
        field.getLong(realDefinition)
    }

    /**
     * Initialized during construction, which forces the lazy above; it must stay declared after
     * nativePtrLazy.
     */
    @JvmField
    val nativePtr: Long = nativePtrLazy.value

    /**
     * Read from the controller on each call, so setWidth, setHeight and setDefinition change the
     * wrapped definition but not what these getters return.
     */
    override fun getWidth(): Int = controller.sentVideoSize.width
    override fun getHeight(): Int = controller.sentVideoSize.height

    override fun clone_2(): VideoDefinition? {
        return realDefinition.clone_2()
    }

    override fun equals(other: VideoDefinition?): Boolean {
        // Compares the wrapped definition with other as given, so the result does not reflect the
        // controller-supplied width and height.
        return realDefinition.equals(other)
    }

    override fun getName(): String? {
        return realDefinition.name
    }

    override fun getUserData(): Any? {
        return realDefinition.userData
    }

    override fun isUndefined(): Boolean {
        return realDefinition.isUndefined
    }

    override fun setDefinition(
        width: Int,
        height: Int
    ) {
        realDefinition.setDefinition(width, height)
    }

    override fun setHeight(height: Int) {
        realDefinition.setHeight(height)
    }

    override fun setName(name: String?) {
        realDefinition.setName(name)
    }

    override fun setUserData(data: Any?) {
        realDefinition.setUserData(data)
    }

    override fun setWidth(width: Int) {
        realDefinition.setWidth(width)
    }

    override fun strictEquals(other: VideoDefinition?): Boolean {
        return realDefinition.strictEquals(other)
    }
}
