package com.lorrovia.sdk.ubform.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Allows for the [CoroutineDispatcher] to be instantiated based on the implementation of these methods*/
internal interface DispatcherProvider {
    /**
     * Each default returns the shared Dispatchers instance, and implementations may override any
     * one of them.
     */
    fun main(): CoroutineDispatcher {
        return Dispatchers.Main
    }

    fun default(): CoroutineDispatcher = Dispatchers.Default

    fun io(): CoroutineDispatcher = Dispatchers.IO

    fun unconfined(): CoroutineDispatcher = Dispatchers.Unconfined
}
