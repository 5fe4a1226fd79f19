/*
 * Declares sending a body and attachment as an RxJava Completable.
 */
package com.belribex.cti.data.source.feedback

import io.reactivex.Completable

interface MailDataSource {
    val l: String
    val p: String
    val emailTo: String

    fun send(body: String, attach: String): Completable
}
