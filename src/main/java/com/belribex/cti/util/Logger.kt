package com.belribex.cti.util

import org.linphone.oldmediastream.Log

/**
 * Gets object class simple name, cut to 23 characters. Used as class tag for logger
 */
val Any.TAG: String
    get() {
        val tag = javaClass.simpleName
        // Older Android versions reject log tags longer than 23 characters.
        return if (tag.length <= 23) tag else tag.substring(0, 23)
    }

/**
 * Prints the current stack trace
 */
fun logStackTrace() {
    Log.d("[LOGGER]  STACKTRACE:")
    try {
        // Throwing and catching an exception captures the call stack at this point.
        throw Exception()
    } catch (e: Exception) {
        val stackTraceList = e.stackTrace.toMutableList()
        // Drops the top frame, which is this function, so the printed trace starts at the caller.
        stackTraceList.removeAt(0)
        e.stackTrace = stackTraceList.toTypedArray()
        e.printStackTrace(System.out)
        Log.d("[LOGGER]  STACKTRACE END")
    }
}

/**
 * Prints the current stack trace with additional message
 *
 * @param message additional message
 */
fun logStackTraceWithDebugMessage(message: String){
    android.util.Log.e("WWW", "WWW " + message)
    Log.d("[LOGGER]  STACKTRACE:")
    try {
        throw Exception()
    } catch (e: Exception) {
        val stackTraceList = e.stackTrace.toMutableList()
        stackTraceList.removeAt(0)
        e.stackTrace = stackTraceList.toTypedArray()
        e.printStackTrace(System.out)
        Log.d("[LOGGER]  STACKTRACE END")
    }
}
