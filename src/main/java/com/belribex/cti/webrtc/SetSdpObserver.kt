/*
 * Turns WebRTC's asynchronous set-description callbacks into a blocking call: the observer is
 * passed to a set call, then await() waits on a one-count latch that onSetSuccess or onSetFailure
 * releases. A failure is stored and rethrown by await; the create callbacks are not supported.
 */
package com.belribex.cti.webrtc

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.linphone.oldmediastream.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Class to observe if setting local or remote description was successful. */
internal class SetSdpObserver : SdpObserver {
    private var error: Throwable? = null
    private val countDownLatch = CountDownLatch(1)

    fun await() {
        if(!countDownLatch.await(1, TimeUnit.SECONDS)) {
            throw IllegalStateException("Setting SDP timeout!")
        }
        // The latch release makes the error written on the callback thread visible here.
        error?.let { error -> throw error }
    }

    override fun onCreateSuccess(sessionDescription: SessionDescription?) {
        throw UnsupportedOperationException()
    }

    override fun onSetSuccess() {
        countDownLatch.countDown()
    }

    override fun onCreateFailure(error: String?) {
        throw UnsupportedOperationException()
    }

    override fun onSetFailure(error: String?) {
        Log.e("WEBRTC: set SDP failed: $error")
        this.error = RuntimeException("Failed to set SessionDescription: $error")
        countDownLatch.countDown()
    }
}
