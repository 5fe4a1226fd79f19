/*
 * Base Runnable whose run only calls its block; taskName is just a label and may be null.
 */
package com.belribex.cti.data.source.groupchat

open class PlainRunnableOnConnectionThread(
    val taskName: String? = null,
    val executionBlock: () -> Unit
) : Runnable {

    override fun run() {
        executionBlock()
    }
}
