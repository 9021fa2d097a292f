package com.melteno.engage.te.model.response

/**
 * Every server answer: error 0 is success, and tsn is the server's signature of the request's tid.
 */
data class TEResponse<T>(
    val error: Int = 0,
    val errormsg: String? = null,
    val tsn: String? = null,
    val data: T? = null,
)
