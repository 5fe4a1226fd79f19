package com.belribex.cti.data.analytics

import com.belribex.cti.data.remote.belribex.createOkHttpClient
import com.belribex.cti.data.remote.belribex.createRetrofit
import com.belribex.cti.data.source.feedback.LocalUserInfoDataSource
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

/**
 * Analytics events are posted to this service, which AnalyticsAPI's paths are relative to.
 */
private const val ANALYTICS_BASE_URL = "https://analytics.cti-vendor.example/"

val analyticsModule = module {
    single<AnalyticsAPI> {
        createRetrofit(createOkHttpClient(), ANALYTICS_BASE_URL).create(AnalyticsAPI::class.java)
    }
    factoryOf(::LocalUserInfoDataSource)
    factoryOf(::AnalyticsMapper)
    factoryOf(::Analytics)
    // One observer is added to the process lifecycle by App.
    singleOf(::AnalyticsLifecycleObserver)
}
