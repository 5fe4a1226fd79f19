/*
 * Chat member keyed by jid. Affiliation defaults to ADMIN and is excluded from data-class
 * equality.
 */
package com.belribex.cti.data.chat

import com.belribex.data.models.Jid

data class Member(val jid: Jid) {
    var affiliation: Affiliation = Affiliation.ADMIN

    constructor(jid: Jid, affiliation: Affiliation) : this(jid) {
        this.affiliation = affiliation
    }
}
