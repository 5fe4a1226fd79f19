// Stand-in for the Lorrovia SDK's TelemetryOrigin (com.lorrovia.sdk.ubform.telemetry): where a call into the SDK
// comes from. Called members only: NATIVE, className (a caller's simple class name to match, none for NATIVE) and
// telemetryName.
package com.lorrovia.sdk.ubform.telemetry

enum class TelemetryOrigin(val className: String?, val telemetryName: String) {
    NATIVE(null, "native")
}
