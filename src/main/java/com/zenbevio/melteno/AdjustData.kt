/*
 * Loads a JSON asset of name-to-token pairs once and answers lookups in both directions against
 * it. init must succeed before getToken or getName return anything other than null.
 */
package com.zenbevio.melteno

import android.content.Context
import com.melteno.common.AppContext
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

object AdjustData {
    private var adjustData: JSONObject? = null
    private val fileName = "adjustInfo.json"

    fun getToken(name: String): String? {
        val appData = adjustData ?: return null

        // optString gives an empty string, not null, when the name is absent from a loaded file.
        return appData.optString(name)
    }

    /**
     * Scans every key in JSONObject iteration order and returns the first whose value equals the
     * token, so with duplicate tokens the name returned depends on that order.
     */
    fun getName(token: String): String? {
        val appData = adjustData ?: return null

        val keys = appData.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (appData.optString(key) == token) {
                return key
            }
        }

        return null
    }

    fun init(context: Context) {
        // A loaded file is never reloaded, while a failed load leaves the field null so a later
        // call tries again.
        if (adjustData != null) {
            return
        }

        try {
            val sb = StringBuilder()
            val br = BufferedReader(
                InputStreamReader(
                    context.assets.open(fileName),
                    "UTF-8"
                )
            )
            var line: String?
            br.use {
                // Lines are appended without separators, so line breaks in the file are dropped
                // before parsing.
                while ((br.readLine().also { line = it }) != null) {
                    sb.append(line)
                }
            }
            adjustData = JSONObject(sb.toString())
        } catch (e: Exception) {
            // A missing asset or malformed JSON is recorded and swallowed, leaving every lookup
            // returning null.
            AppContext.recordException("本地配置缺失 : $e")
            e.printStackTrace()
        }
    }
}
