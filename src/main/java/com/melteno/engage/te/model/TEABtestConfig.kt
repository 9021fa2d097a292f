package com.melteno.engage.te.model

/**
 * An A/B test experiment of one template, as the server sends it. activateMod 0 enters the group
 * at once; 1 waits until the client meets activateConditions. experimentStatus 0 is running.
 * timeDuration is in hours.
 */
data class TEABtestConfig(
    val id: String? = null,
    val expId: String? = null,
    val experimentTplId: String? = null,
    val experimentStatus: Int = 0,
    val activateMod: Int = 0,
    val timeDuration: Int = 0,
    val abGroup: TEABtestGroup? = null,
    val activateConditions: Map<String, Any>? = null,
    val state_detail: TEStateDetail? = null,
    val opsReceiptProperties: Map<String, Any>? = null,
    val enterGroupRatio: Double? = null,
    val dayLimitNum: Int? = null,
)

/**
 * The server-side switches and states of an experiment, reported to TA as they are.
 */
data class TEStateDetail(
    val zk_state: Int? = null,
    val zk_switch: Int? = null,
    val zk_exp_switch: Int? = null,
    val exp_state: Int? = null,
    val exp_ban_state: Int? = null,
    val acv_switch: Int? = null,
    val acv_state: Int? = null,
)
