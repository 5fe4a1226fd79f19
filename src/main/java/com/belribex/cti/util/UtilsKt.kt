/*
 * Coroutine helpers that run work on the main or default dispatcher, either blocking the caller
 * until it finishes or returning a Job the caller can cancel. The non-blocking waiters poll a
 * predicate on the IO dispatcher through the private wait, then run the callback on the chosen
 * dispatcher. Each returned Job is the parent of the launched coroutine, so cancelling it stops
 * polling and skips the callback.
 */
@file:JvmName("UtilsKt")

package com.belribex.cti.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

@Throws(InterruptedException::class)
fun <R> execUiActionAndWait(uiAction: () -> R): R? {
    // Blocks the calling thread until uiAction has run on the main dispatcher, then returns its
    // result.
    return runBlocking {
        withContext(Dispatchers.Main) {
            uiAction.invoke()
        }
    }
}

fun waitNonBlocking(predicate: (() -> Boolean), uiCallback: () -> Unit): Job {
    return waitNonBlocking(Dispatchers.Main, predicate, uiCallback)
}

fun waitNonBlockingAndCallInBackgroundThread(predicate: (() -> Boolean), callback: () -> Unit): Job {
    return waitNonBlocking(Dispatchers.Default, predicate, callback)
}

fun waitNonBlocking(
    callbackDispatcher: CoroutineDispatcher = Dispatchers.Main,
    predicate: (() -> Boolean),
    callback: () -> Unit
): Job {
    val job = Job()
    CoroutineScope(callbackDispatcher + job).launch {
        wait(predicate)
        callback.invoke()
    }
    return job
}

fun executeInWorkerThreadAndWait(action: () -> Unit, uiCallback: () -> Unit): Job {
    val job = Job()
    // uiCallback runs on the main dispatcher only after action has finished on the default
    // dispatcher.
    CoroutineScope(Dispatchers.Main + job).launch {
        withContext(Dispatchers.Default) {
            action.invoke()
        }
        uiCallback.invoke()
    }
    return job
}

@JvmOverloads
fun executeActionUntil(
    delayBetweenExecution: Long = 100,
    maxAttempts: Int = 10,
    predicate: (() -> Boolean),
    action: () -> Unit,
    uiActionAfterComplete: () -> Unit
): Job {
    var attempts = 0
    val job = Job()
    CoroutineScope(Dispatchers.Main + job).launch {
        // Repeat the action until the predicate holds, attempts run out or the job is cancelled
        while (!predicate.invoke() && attempts < maxAttempts && isActive) {
            attempts++
            action.invoke()
            delay(delayBetweenExecution)
        }
        uiActionAfterComplete.invoke()
    }
    return job
}

@Throws(InterruptedException::class)
fun waitBlocking(maxWaitingTimeMillis: Long, predicate: (() -> Boolean)) {
    runBlocking {
        // Poll the predicate in fixed steps until it holds or the time limit is reached
        val step = 50L
        var waited = 0L
        // With a limit of 120 ms, waited goes 0, 50, 100, 150, so the wait can run up to 150 ms.
        // It returns without error if the predicate never holds.
        while (!predicate() && waited < maxWaitingTimeMillis) {
            delay(step)
            waited += step
        }
    }
}

private suspend fun wait(predicate: (() -> Boolean)) {
    withContext(Dispatchers.IO) {
        // This loop has no timeout, so only the predicate holding or cancellation ends it.
        while (!predicate() && isActive) {
            delay(10)
        }
    }
}
