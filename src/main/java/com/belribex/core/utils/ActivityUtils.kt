/*
 * Runs a block once this app's own process reports foreground importance, polling on the
 * activity's lifecycle scope, and finds that process's entry by matching its pid against the
 * running processes ActivityManager lists.
 */
package com.belribex.core.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun ComponentActivity.doOnProcessImportanceForeground(block: () -> Unit) {
    // Read synchronously, so a missing ActivityManager or process entry throws here, before the
    // coroutine starts.
    var runningAppProcess = this.runningAppProcess
    lifecycleScope.launch {
        // If the lifecycle scope is cancelled while waiting, the coroutine stops at delay and
        // block never runs.
        while (runningAppProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            val TAG = "ActivityUtils"
            Log.w(TAG, "Waiting for process importance to be IMPORTANCE_FOREGROUND.")
            delay(100)
            // RunningAppProcessInfo is a snapshot, so it is queried again rather than re-read.
            runningAppProcess = this@doOnProcessImportanceForeground.runningAppProcess
        }
        block()
    }
}

val Context.runningAppProcess: ActivityManager.RunningAppProcessInfo
    get() {
        val activityManager =
                ContextCompat.getSystemService(this, ActivityManager::class.java)
                        ?: error("Failed to get ActivityManager")
        val runningProcesses = activityManager.runningAppProcesses
        // Both lookups fail with IllegalStateException via error().
        return runningProcesses.firstOrNull { it.pid == Process.myPid() }
                ?: error("Failed to get RunningAppProcessInfo")
    }
