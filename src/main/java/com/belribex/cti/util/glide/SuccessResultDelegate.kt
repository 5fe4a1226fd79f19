package com.belribex.cti.util.glide

/**
 * Receives the loaded model and a signature string; either may be null.
 */
interface SuccessResultDelegate {
    fun onSuccess(model: Any?, signature: String?)
}
