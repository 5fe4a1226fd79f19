/*
 * View contract whose error and progress callbacks do nothing by default.
 */
package com.belribex.cti.ui.base

interface BaseView {
    fun showError(error: Throwable?) {}
    fun showProgress(show: Boolean) {}
}
