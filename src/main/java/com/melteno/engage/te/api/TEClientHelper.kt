/*
 * Each public call picks a server path and a Gson target type and hands both to post. post does
 * the network work on a fresh thread and reports the result through the main-thread handler of
 * AppContext.
 */
package com.melteno.engage.te.api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melteno.common.AppContext
import com.melteno.common.util.HttpUtil
import com.melteno.common.util.Util
import com.melteno.engage.te.model.TEABtestConfig
import com.melteno.engage.te.model.TEStrategyInfo
import com.melteno.engage.te.model.request.TEActivateRequest
import com.melteno.engage.te.model.request.TEConfigsRequest
import com.melteno.engage.te.model.response.TEResponse
import com.melteno.engage.te.model.type.SignatureType
import java.io.IOException
import java.lang.reflect.Type

/**
 * The three calls to the A/B test server. Each POSTs its request as JSON off the main thread,
 * signed with the transaction id, and answers on the main looper; any failure goes to onError.
 */
object TEClientHelper {
    private val gson = Gson()

    fun getConfigs(tid: String, req: TEConfigsRequest, callback: TEApiCallback<TEResponse<List<TEStrategyInfo>>>) {
        // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
        // TEStrategyInfo objects instead of plain maps.
        post("/configs", tid, req, object : TypeToken<TEResponse<List<TEStrategyInfo>>>() {}.type, callback)
    }

    fun getABtests(tid: String, req: TEConfigsRequest, callback: TEApiCallback<TEResponse<List<TEABtestConfig>>>) {
        post("/abtests", tid, req, object : TypeToken<TEResponse<List<TEABtestConfig>>>() {}.type, callback)
    }

    fun activiateAbtestGroup(tid: String, req: TEActivateRequest, callback: TEApiCallback<TEResponse<TEABtestConfig>>) {
        post("/activate", tid, req, object : TypeToken<TEResponse<TEABtestConfig>>() {}.type, callback)
    }

    private fun <T> post(path: String, tid: String, req: Any, type: Type, callback: TEApiCallback<T>) {
        // A new thread for each request; nothing limits how many run at once.
        Thread {
            try {
                // A missing URL is thrown as an IOException and so reaches onError.
                val url = Util.getMetaData("com.melteno.te.url") ?: throw IOException("no com.melteno.te.url")
                val headers = mapOf(
                    "X-TE-Tid" to tid,
                    "X-TE-Sign" to TEClient.signature(tid, SignatureType.Client),
                )
                // The path is appended to the meta-data URL as plain text.
                val body = HttpUtil.postJson(url + path, gson.toJson(req), headers)
                // fromJson gives null for an empty body, which is turned into an error here. A
                // TEResponse with a nonzero error still goes to onSuccess, so callers must check
                // it.
                val response: T = gson.fromJson<T>(body, type) ?: throw IOException("empty response from $path")
                AppContext.getInstance().handler.post { callback.onSuccess(response) }
            } catch (e: Exception) {
                // Catches parse errors as well as network failures and non-2xx statuses.
                AppContext.getInstance().handler.post { callback.onError(e) }
            }
        }.start()
    }
}
