/*
 * A generic single-method listener that receives one value of type T.
 */
package com.zenbevio.melteno

interface Callback<T> {
    fun onCallback(t: T)
}
