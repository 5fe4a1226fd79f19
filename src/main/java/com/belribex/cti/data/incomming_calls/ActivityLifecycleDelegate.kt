package com.belribex.cti.data.incomming_calls

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Registered on the application, it tells whether any of the app's activities is visible
 * (started and not yet stopped).
 */
class ActivityLifecycleDelegate : Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0
    private val visible = BehaviorSubject.createDefault(false)

    /**
     * Emits the current visibility first, then each change.
     */
    fun isVisible(): Observable<Boolean> = visible.distinctUntilChanged()

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        visible.onNext(true)
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedActivities > 0) startedActivities--
        visible.onNext(startedActivities > 0)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
