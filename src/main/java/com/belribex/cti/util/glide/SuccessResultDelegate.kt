package com.belribex.cti.util.glide

/**
 * Receives the loaded model, which may be null, and the signature string it was loaded under.
 */
interface SuccessResultDelegate {
    fun onSuccess(model: Any?, signature: String)
}
