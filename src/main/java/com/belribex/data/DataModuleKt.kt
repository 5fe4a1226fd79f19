/*
 * Koin module; factoryOf builds a new ConferenceConfigRepository on each injection.
 */
@file:JvmName("DataModuleKt")

package com.belribex.data

import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

val dataModule = module {
    factoryOf(::ConferenceConfigRepository)
}
