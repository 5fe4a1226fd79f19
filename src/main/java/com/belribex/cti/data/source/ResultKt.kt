/*
 * Extension helpers that branch on Success or Error, run side effects and return the same Result
 * so calls can be chained.
 */
@file:JvmName("ResultKt")

package com.belribex.cti.data.source

import android.content.Context

/**
 * A nonzero resource id wins over the stored message.
 */
fun Error.localizedMessage(ctx: Context): String {
    return if (messageResId != 0) {
        ctx.getString(messageResId)
    } else {
        message
    }
}

inline fun <T> Result<T>.onSuccess(action: (T) -> Unit): Result<T> {
    if (this is Success<T>) {
        action(data)
    }
    return this
}

/**
 * An Error is returned as is; its Nothing type lets it stand for Result<R>.
 */
inline fun <T, R> Result<T>.map(transform: (T) -> R): Result<R> {
    return if (this is Success<T>) {
        Success(transform(data))
    } else {
        this as Error
    }
}

inline fun <T> Result<T>.onError(action: (Error) -> Unit): Result<T> {
    if (this is Error) {
        action(this)
    }

    return this
}
