/*
 * onSuccess data may be null, and so may onError's message.
 */
package com.melteno.engage.te.api

/**
 * Result handed to the game: the server's error code and message, or the data.
 */
interface TESDKCallback<T> {
    fun onError(code: String, msg: String?)

    fun onSuccess(data: T?)
}
