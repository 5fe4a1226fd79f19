/*
 * Function value turning PbxCredentials into a personal token by passing host and port to
 * PbxHelper.
 */
package com.belribex.cti.data.remote.belribex

import com.belribex.PbxHelper
import com.belribex.cti.data.PbxCredentials

val pbxLogin: (credentials: PbxCredentials) -> String = { credentials ->
    PbxHelper.getPersonalToken(credentials.host, credentials.hostPort)
}
