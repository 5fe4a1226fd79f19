package com.belribex.settings

import android.content.Context
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.belribex.cti.data.analytics.AnalyticsAPI
import com.belribex.cti.data.analytics.LogAnalyticsEventWorker
import kotlinx.coroutines.runBlocking
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Stands in for the outside analytics service (its address is fixed in the code): takes the place
 * of the app's AnalyticsAPI in Koin and keeps each event body posted to it.
 */
class RecordingAnalyticsApi : AnalyticsAPI {
    val posted = CopyOnWriteArrayList<Map<String, Any>>()

    override suspend fun postEvent(data: Map<String, Any>) {
        posted += data
    }

    fun install(): RecordingAnalyticsApi = apply {
        val api = this
        loadKoinModules(module { single<AnalyticsAPI> { api } })
    }

    /**
     * The system's job scheduler once the network is up (Robolectric's does not run constrained
     * work): runs each enqueued event worker with the input that WorkManager stored for it.
     */
    fun runEnqueuedWorkers(context: Context) {
        val wm = WorkManagerImpl.getInstance(context)
        for (info in wm.getWorkInfosByTag(LogAnalyticsEventWorker::class.java.name).get()) {
            if (info.state != WorkInfo.State.ENQUEUED) continue
            val spec = Executors.newSingleThreadExecutor().submit<androidx.work.impl.model.WorkSpec> {
                wm.workDatabase.workSpecDao().getWorkSpec(info.id.toString())
            }.get()!!
            val params = WorkerParameters(info.id, spec.input, info.tags, WorkerParameters.RuntimeExtras(), 0, 0,
                Executors.newSingleThreadExecutor(), wm.workTaskExecutor, wm.configuration.workerFactory,
                ProgressUpdater { _, _, _ -> throw UnsupportedOperationException() },
                ForegroundUpdater { _, _, _ -> throw UnsupportedOperationException() })
            val worker = wm.configuration.workerFactory.createWorkerWithDefaultFallback(context, spec.workerClassName, params)
            runBlocking { (worker as LogAnalyticsEventWorker).doWork() }
        }
    }
}
