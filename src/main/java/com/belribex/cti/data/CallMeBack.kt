/*
 * Message subtype that adds its own toString; both constructors pass their arguments unchanged to
 * Message's matching constructors. In toString, when is backquoted because it is a Kotlin keyword.
 */
package com.belribex.cti.data

import java.util.Date

internal class CallMeBack : Message {

    constructor(
        id: String,
        direction: Direction,
        time: Date,
        body: String,
        received: Boolean
    ) : super(id, direction, time, body, received)

    constructor(id: String, delivery: Boolean, received: Boolean) : super(
        id,
        delivery,
        received
    ) {
    }

    override fun toString(): String = "CallMeBack{" +
            "id='" + id + '\'' +
            ", direction=" + direction +
            ", when=" + `when` +
            ", body='" + body + '\'' +
            ", received=" + received +
            '}'
}
