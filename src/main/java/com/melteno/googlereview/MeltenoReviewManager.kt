/*
 * Stores the two review callbacks in object fields, replacing any set before, and logs the init.
 */
package com.melteno.googlereview

import android.util.Log
import com.zenbevio.melteno.Callback

object MeltenoReviewManager {
    private var showCallback: Callback<Boolean>? = null
    private var loadCallback: Callback<Boolean>? = null

    /**
     * Keeps the callbacks that receive the review flow's show and load results.
     */
    fun init(show: Callback<Boolean>, load: Callback<Boolean>) {
        showCallback = show
        loadCallback = load
        Log.i("MeltenoReviewManager", "init")
    }
}
