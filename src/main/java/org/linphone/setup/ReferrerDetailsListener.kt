/*
 * Receives install referrer details once the service has returned them.
 */
package org.linphone.setup

import com.android.installreferrer.api.ReferrerDetails

interface ReferrerDetailsListener {
    fun onReferrerDetailsAvailable(details: ReferrerDetails)
}
