/*
 * Prepares the event module's Koin application, stores the country and toolkit config, and then
 * triggers loading of the event configuration. init must run first: the context is attached, the
 * fields are set, Koin is started only when needed, and only then is the injected use case
 * resolved and invoked.
 */
package com.melteno.eventusecase

import android.content.Context
import com.melteno.common.model.config.ToolKitConfig
import com.melteno.common.model.statistics.Country
import com.melteno.eventusecase.di.EventCoreKoinComponent
import com.melteno.eventusecase.di.EventKoinContext
import com.melteno.eventusecase.usecase.LoadEventConfigUsecase
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.error.KoinAppAlreadyStartedException

object EventCoreInitializer : EventCoreKoinComponent() {
    private const val TAG = "[Event]EventCoreInitializer"
    /**
     * Koin's inject() is lazy, so the use case is only looked up when init first touches it, after
     * the Koin setup steps.
     */
    private val loadEventConfigUsecase: LoadEventConfigUsecase by inject()

    /**
     * Accessing this before init has run throws UninitializedPropertyAccessException; the same
     * holds for toolKitConfig.
     */
    lateinit var currentCountry: Country

    lateinit var toolKitConfig: ToolKitConfig

    @Throws(KoinAppAlreadyStartedException::class)
    fun init(
        context: Context,
        needStartKoin: Boolean = true,
        country: Country = Country.CN,
        toolKitConfig: ToolKitConfig,
    ) {
        initKoinApplication(context)
        this.currentCountry = country
        this.toolKitConfig = toolKitConfig

        // A Koin instance that is already running globally is reused and not started again; with
        // needStartKoin false, the caller must start Koin before the use case is resolved.
        if (!isKoinStarted() && needStartKoin) {
            startKoin(EventKoinContext.koinApplication)
        }

        loadEventConfigUsecase.invoke(context)
    }

    private fun initKoinApplication(applicationContext: Context) {
        EventKoinContext.koinApplication.androidContext(applicationContext)
    }

    private fun isKoinStarted(): Boolean {
        return GlobalContext.getOrNull() != null
    }
}
