/*
 * An event name plus extra fields; the shorter constructors build a one-entry map, keyed "val"
 * when only a value is given.
 */
package com.belribex.cti.data.analytics

data class AnalyticsEvent @JvmOverloads constructor(val eventName: String, val data: Map<String, Any> = mapOf()) {

    constructor(eventName: String, key: String, value: Any) : this(eventName, mapOf(key to value))

    constructor(eventName: String, value: String) : this(eventName, "val", value)

}
