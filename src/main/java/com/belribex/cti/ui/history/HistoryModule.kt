package com.belribex.cti.ui.history

import com.belribex.cti.data.history.VoicemailRemoteDatasource
import com.belribex.cti.data.history.VoicemailRepository
import com.belribex.network.PbxApi
import org.koin.androidx.viewmodel.dsl.viewModelOf
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

val historyModule = module {
    // The PBX API is resolved on each remote call, so it follows the current host and port.
    factory { VoicemailRemoteDatasource({ get<PbxApi>() }) }
    // The database is the single AppDatabase of appModule.
    factory { VoicemailRepository(get(), get()) }
    factoryOf(::VoicemailMediaPlayer)
    viewModelOf(::VoicemailsViewModel)
    viewModelOf(::VoicemailsSubscriptionViewModel)
}
