/*
 * A single-method listener called with no arguments, the zero-parameter counterpart of Callback.
 */
package com.zenbevio.melteno

interface Callback0 {
    fun onCallback()
}
