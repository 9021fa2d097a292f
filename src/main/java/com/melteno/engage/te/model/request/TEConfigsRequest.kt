package com.melteno.engage.te.model.request

/**
 * Body of the configs and abtests requests.
 */
data class TEConfigsRequest(
    val appId: String?,
    val templateIdList: List<String>?,
    val params: TERequestParams?,
)
