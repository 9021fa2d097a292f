/*
 * Reads the server app id and the signing secret from manifest meta-data on every call.
 * TEClientHelper puts the Client signature into each request's header.
 */
package com.melteno.engage.te.api

import com.melteno.common.util.HmacUtil
import com.melteno.common.util.Util
import com.melteno.engage.te.model.type.SignatureType

/**
 * The app's identity at the A/B test server, from the manifest meta-data.
 */
object TEClient {
    /**
     * Null when the key is absent.
     */
    fun getAppId(): String? = Util.getMetaData("com.melteno.te.appid")

    /**
     * HMAC-SHA256 hex of "tid|Client" or "tid|Server" with the app secret.
     */
    fun signature(tid: String, type: SignatureType): String =
        HmacUtil.hmacSha256Hex(Util.getMetaData("com.melteno.te.secret") ?: "", tid + "|" + type.name)
}
