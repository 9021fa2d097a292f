package com.melteno.engage.te.model

/**
 * A/B测试 策略组
 */
data class TEABtestGroup(
    val abTreatmentId: Int,
    val abGroupId: Int,
    val abBucketId: Int,
    val reverseTreatmentId: Int,
    val groupStrategy: TEStrategyInfo,
    val abGroupName: String,
    val abTreatmentName: String
)
