/*
 * Holds one user's identity, acquisition and activity figures as request parameters; only userId
 * must be given, and every other field defaults to null or zero.
 */
package com.melteno.engage.te.model.request

/**
 * The cohort, activity, payment and ad-watch counts are var and can change after construction,
 * while the identity and source fields stay fixed.
 */
data class TERequestParams(
    val userId: String,
    val channel: String? = null,
    val country: String? = null,
    val version: String? = null,
    val media_source: String? = null,
    val campaign: String? = null,
    val level: Int? = 0,
    var cohortDay: Int? = 0,
    var activeDay: Int? = 0,
    var total_paid_amount: Float? = 0f,
    var total_rv_watch_num: Int? = 0,
    var total_fs_watch_num: Int? = 0,
    var lastweek_paid_amount: Float? = 0f,
    var lastweek_rv_watch_num: Int? = 0,
    var lastweek_fs_watch_num: Int? = 0,
)
