/*
 * Keeps the app's version name and code in object state and logs them; a later init overwrites
 * both.
 */
package com.melteno.engage.growth.domain

import android.util.Log

object Growth {
    private var versionName: String? = null
    private var versionCode = 0

    fun init(versionName: String, versionCode: Int) {
        this.versionName = versionName
        this.versionCode = versionCode
        Log.i("Growth", "init $versionName ($versionCode)")
    }
}
