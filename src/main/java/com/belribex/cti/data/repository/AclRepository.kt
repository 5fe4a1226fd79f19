/*
 * Declares a single synchronous call that returns the Acl.
 */
package com.belribex.cti.data.repository

import com.belribex.cti.data.config.Acl

interface AclRepository {
	fun getAcl(): Acl
}
