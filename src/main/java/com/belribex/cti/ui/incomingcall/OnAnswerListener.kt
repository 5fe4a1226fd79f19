/*
 * Callback contract with two actions, answering and declining an incoming call.
 */
package com.belribex.cti.ui.incomingcall

interface OnAnswerListener {
    fun answerAction()


    fun declineAction()
}
