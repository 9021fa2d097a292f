/*
 * TEClientHelper calls exactly one of the two methods per request.
 */
package com.melteno.engage.te.api

/**
 * Result of one server call, delivered on the main thread.
 */
interface TEApiCallback<T> {
    fun onError(t: Throwable)

    fun onSuccess(data: T)
}
