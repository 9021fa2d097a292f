/*
 * A single-method listener that receives two values, of types T and R.
 */
package com.zenbevio.melteno

interface Callback2<T, R> {
    fun onCallback(t: T, r: R)
}
