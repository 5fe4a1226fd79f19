/*
 * Contract through which the presenter hands the loaded notice text to the screen.
 */
package com.belribex.cti.ui.legalnotice

import com.belribex.cti.ui.base.BaseView

interface LegalNoticeView : BaseView {
    fun showLegalNoticeText(text: CharSequence)
}
