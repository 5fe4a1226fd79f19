/*
 * Turns the caller of SDK code into a telemetry name. It takes the first stack frame outside the
 * SDK package and checks whether the last dot-separated segment of its class contains each
 * TelemetryOrigin className. The first match wins, and otherwise the result is NATIVE.
 */
package com.lorrovia.sdk.ubform.utils

import com.lorrovia.sdk.ubform.telemetry.TelemetryOrigin

internal fun getNormalisedOrigin(stackTrace: Array<StackTraceElement> = Throwable().stackTrace): String {
    val sdkPackageName = "com.lorrovia.sdk.ubform"
    return stackTrace
        .filter { !it.className.contains(sdkPackageName) }
        .map { it.className }
        .firstOrNull()?.let { functionName ->
            TelemetryOrigin.values().find { origin ->
                origin.className?.let { originClassName ->
                    functionName.split('.')
                        .last()
                        .contains(originClassName)
                } ?: false
            }?.telemetryName
        } ?: TelemetryOrigin.NATIVE.telemetryName
}
