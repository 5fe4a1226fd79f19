/*
 * Declares a suspending lookup that yields an Avatar for a Colleague.
 */
package com.belribex.cti.data.repository

import com.belribex.cti.data.Colleague

interface AvatarRepository {
	suspend fun getAvatar(colleague: Colleague): Avatar
}
