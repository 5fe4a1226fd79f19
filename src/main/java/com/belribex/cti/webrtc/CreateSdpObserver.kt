/*
 * Turns WebRTC's callback-based SDP creation into a blocking read. A create callback stores either
 * the description or an error and opens a one-shot latch. The sessionDescription getter waits up
 * to one second for that latch, and only the create callbacks are handled; the set callbacks
 * throw.
 */
package com.belribex.cti.webrtc

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.linphone.oldmediastream.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class CreateSdpObserver : SdpObserver {
    private var _sessionDescription: SessionDescription? = null
    private var error: Throwable? = null
    /**
     * The latch has a count of one, so the first create callback releases every waiting and future
     * reader.
     */
    private val countDownLatch: CountDownLatch = CountDownLatch(1)

    /**
     * Throws IllegalStateException on timeout, rethrows a stored failure, and otherwise returns
     * the description. Once the latch is open, later reads return at once with the same outcome.
     */
    val sessionDescription: SessionDescription
        get() {
            if (!countDownLatch
                    .await(1, TimeUnit.SECONDS)
            ) {
                throw IllegalStateException("Create SDP timeout!")
            }
            if (error != null) {
                throw error!!
            }
            return _sessionDescription!!
        }

    override fun onCreateSuccess(sessionDescription: SessionDescription) {
        _sessionDescription = sessionDescription
        countDownLatch.countDown()
    }

    override fun onCreateFailure(error: String?) {
        Log.e("WEBRTC: create SDP failed: $error")

        // The failure is stored rather than thrown here so it surfaces on the thread that reads
        // sessionDescription.
        this.error = RuntimeException("Failed to create SessionDescription: $error")
        countDownLatch.countDown()
    }

    override fun onSetSuccess() {
        throw UnsupportedOperationException()
    }

    override fun onSetFailure(p0: String?) {
        throw UnsupportedOperationException()
    }
}
