/*
 * Sets up the statistics module by recording the country and test mode, binding the Android
 * context to the module's own Koin application and, unless the caller opts out or a global Koin
 * context already exists, starting that application globally. init must run before currentCountry
 * or isTestMode is read, since both throw until assigned.
 */
package com.melteno.statistics

import android.content.Context
import com.melteno.common.model.statistics.Country
import com.melteno.statistics.di.StatisticsCoreKoinComponent
import com.melteno.statistics.di.StatisticsKoinContext
import com.melteno.statistics.usecase.reyun.revenue.LoadTopRevenueUseCase
import kotlin.properties.Delegates
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

object StatisticsCoreInitializer: StatisticsCoreKoinComponent() {
    lateinit var currentCountry: Country
    var isTestMode by Delegates.notNull<Boolean>()
    /**
     * inject() resolves lazily, so this lookup happens only on first access, not when the object
     * loads.
     */
    private val loadTopRevenueUseCase: LoadTopRevenueUseCase by inject()

    fun init(
        context: Context,
        country: Country,
        isTest: Boolean,
        needStartKoin: Boolean = true
        ) {
        currentCountry = country
        this.isTestMode = isTest
        // The context is bound on every init call, even when Koin is not started afterwards.
        initKoinApplication(context)
        // isKoinStarted only checks that some global context exists, so if another Koin
        // application is already global, this module's application is never started there.
        if (!isKoinStarted && needStartKoin) {
            startKoin(StatisticsKoinContext.koinApplication)
        }

    }

    /**
     * 以下方法是用于在使用 StatisticsCoreKoinComponent 获取实例之前初始化 koin 使用
     */
    private fun initKoinApplication(applicationContext: Context) {
        StatisticsKoinContext.koinApplication.androidContext(applicationContext)
    }

    private val isKoinStarted: Boolean
        get() {
            return GlobalContext.getOrNull() != null
        }
}
