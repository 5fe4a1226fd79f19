/*
 * Holds the attached view and acts as a coroutine scope tied to that attachment. Coroutines run on
 * the UI context plus a job, which detach cancels and a later attach replaces. Subclasses call
 * checkViewAttached before using the view.
 */
package com.belribex.cti.ui.base

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class BasePresenter<V : BaseView>(private val uiContext: CoroutineContext = Dispatchers.Main) : Presenter<V>, CoroutineScope {
    var view: V? = null
        protected set

    override val coroutineContext: CoroutineContext
        get() = uiContext + job

    /**
     * Created with the presenter and replaced when a view is attached again after detach.
     */
    private var job: Job = Job()

    override fun attachView(view: V) {
        // A cancelled job cannot start new coroutines, so reattaching after detach needs a fresh
        // one.
        if (job.isCancelled) job = Job()
        this.view = view
    }

    override fun detachView() {
        view = null
        // Cancels every coroutine launched in this scope since the last attach.
        job.cancel()
    }

    fun checkViewAttached() {
        if (!isViewAttached) {
            throw ViewNotAttachedException()
        }
    }

    val isViewAttached: Boolean
        get() = view != null

    private class ViewNotAttachedException : RuntimeException("Please call Presenter.attachView(view) before" +
            " requesting data to the Presenter")
}
