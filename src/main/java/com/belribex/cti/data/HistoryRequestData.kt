package com.belribex.cti.data

import java.util.Date

/** This class contains information about the last request bounds (timestamps) stored for a JID */
data class HistoryRequestData @JvmOverloads constructor(
    val jid: String,
    var numberOfRequests: Byte = 1,
    var oldestMessageDate: Date? = null
)
