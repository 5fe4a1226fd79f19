/*
 * Contract for presenters that attach to and detach from a view.
 */
package com.belribex.cti.ui.base

interface Presenter<V : BaseView> {
    fun attachView(view: V)
    fun detachView()
}
