/*
 * Runs work on the IO dispatcher and delivers results to callbacks launched in the receiver scope,
 * or GlobalScope for then. The work goes through withContext or async on Dispatchers.IO, and each
 * callback runs on the launching scope's dispatcher. Jobs are dropped, so cancellation only
 * happens through the scope.
 */
package com.belribex.cti.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

// Launches the block and drops the resulting Job.
fun CoroutineScope.launchSilent(context: CoroutineContext = EmptyCoroutineContext, start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit) {
    launch(context, start, block)
}

// Runs the block to completion and drops its result.
fun <T> runBlockingSilent(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> T) {
    runBlocking(context, block)
}

suspend fun <T> concurrentIO(ioFun: () -> T): T = withContext(Dispatchers.IO) { ioFun.invoke() }

fun <T> CoroutineScope.asyncIO(ioFun: () -> T, uiFun: (result: T) -> Unit) {
    launchSilent {
        // withContext returns to the scope's dispatcher, so uiFun runs there and not on IO.
        val result = concurrentIO(ioFun)
        uiFun(result)
    }
}

/**
 * With the GlobalScope default, the callback is tied to no lifecycle.
 */
fun <T> Deferred<T>.then(scope: CoroutineScope = GlobalScope, uiFun: (result: T) -> Unit) {
    val deferred = this
    scope.launchSilent {
        val result =  deferred.await()
        uiFun(result)
    }
}

fun <T> CoroutineScope.asyncIO(ioFun: suspend CoroutineScope.() -> T): Deferred<T> {
    return async(Dispatchers.IO, block = ioFun)
}

fun <T, E> CoroutineScope.asyncIO(ioFun1: suspend CoroutineScope.() -> T, ioFun2: suspend CoroutineScope.() -> E, uiFun: (T, E) -> Unit) {
    // Both tasks start at once and run concurrently.
    val d1 = asyncIO(ioFun1)
    val d2 = asyncIO(ioFun2)

    launchSilent {
        // If either await throws, uiFun is skipped.
        uiFun(d1.await(), d2.await())
    }
}

fun <R> CoroutineScope.asyncIO(vararg ioFunctions: (suspend CoroutineScope.() -> R), uiFun: (List<R>) -> Unit) {
    val deferredList = mutableListOf<Deferred<R>>()
    ioFunctions.forEach { function ->
        deferredList.add(asyncIO(function))
    }
    launchSilent {
        // Results keep argument order, and an empty vararg yields an empty list.
        uiFun(deferredList.awaitAll())
    }
}
