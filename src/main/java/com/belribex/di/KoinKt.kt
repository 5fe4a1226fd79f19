/*
 * Starts Koin with the Android application as context and registers the app, network, data,
 * analytics, history and chat modules.
 */
@file:JvmName("KoinKt")

package com.belribex.di

import android.app.Application

import com.belribex.appModule
import com.belribex.cti.chatModule
import com.belribex.cti.data.analytics.analyticsModule
import com.belribex.cti.ui.history.historyModule
import com.belribex.data.dataModule
import com.belribex.network.networkModule

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * Call this once per process, because startKoin throws if a global Koin instance is already
 * running.
 */
fun wxStartKoin(application: Application) {
  startKoin {
    androidContext(application)

    modules(
      appModule,
      networkModule,
      dataModule,
      analyticsModule,
      historyModule,
      chatModule
    )
  }
}
