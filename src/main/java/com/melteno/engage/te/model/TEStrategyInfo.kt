package com.melteno.engage.te.model

import com.google.gson.JsonObject

/**
 * A strategy of one template: an activity strategy, or the strategy of an A/B test group.
 * strategy is the content the game reads, kept as the server wrote it.
 */
data class TEStrategyInfo(
    val tplId: String? = null,
    val strategyId: String? = null,
    val opsReceiptProperties: Map<String, Any>? = null,
    val strategy: JsonObject? = null,
)
