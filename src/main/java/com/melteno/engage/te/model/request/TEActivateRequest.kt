package com.melteno.engage.te.model.request

/**
 * Body of the activate request for the experiment abTestId.
 */
data class TEActivateRequest(
    val appId: String?,
    val abTestId: String?,
    val params: TERequestParams?,
)
