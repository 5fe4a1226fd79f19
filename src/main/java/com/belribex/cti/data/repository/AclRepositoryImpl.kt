/*
 * Implements AclRepository by delegating each call to Acl.retrieve, holding no state.
 */
package com.belribex.cti.data.repository

import com.belribex.cti.data.config.Acl

class AclRepositoryImpl : AclRepository {
	override fun getAcl(): Acl {
		return Acl.retrieve()
	}
}
