/*
 * Turns Glider's callback-based avatar load for a Colleague into a suspending call. The coroutine
 * pauses until the Glide target receives a Drawable, then resumes with it wrapped in an Avatar.
 */
package com.belribex.cti.data.repository

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.belribex.cti.data.Colleague
import com.belribex.cti.data.ColleaguesDataSource
import com.belribex.cti.util.glide.Glider
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class AvatarRepositoryImpl(
	private val context: Context,
	private val colleaguesDataSource: ColleaguesDataSource,
) : AvatarRepository {

	override suspend fun getAvatar(colleague: Colleague): Avatar {
		return requestLoadDrawable(colleague)
	}

	private suspend fun requestLoadDrawable(colleague: Colleague): Avatar =
		suspendCancellableCoroutine { continuation ->
			Glider.loadAvatar(context, colleague, object : CustomTarget<Drawable>() {
				override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
					// The ready Drawable is the value the suspended getAvatar call returns.
					continuation.resume(Avatar(resource))
				}

				// Clearing the target does not resume the coroutine; only onResourceReady does.
				override fun onLoadCleared(placeholder: Drawable?) {
					// Do nothing
				}
			})
		}

}
