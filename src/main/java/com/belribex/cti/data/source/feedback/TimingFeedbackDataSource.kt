/*
 * Declares the feedback prompt flags and the check that decides when to prompt.
 */
package com.belribex.cti.data.source.feedback

interface TimingFeedbackDataSource {
    var remindMeLater: Boolean
    var feedbackSent: Boolean

    fun cancelRateCurrentVersion()
    val needFeedback: Boolean
}
