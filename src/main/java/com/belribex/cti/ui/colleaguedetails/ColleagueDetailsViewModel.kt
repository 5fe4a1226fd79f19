/*
 * Exposes a colleague's details to the UI as LiveData. getUserDetails asks the feature for a
 * Flowable of colleague states and maps each state through ColleagueStateMapper into a
 * ColleagueDetailsModel. It posts that Flowable into colleagueDetailsLiveData and returns a
 * switchMap that follows the latest posted stream. The secondary constructor builds the feature
 * from the observer service's colleagues source and an ACL repository, while the primary one lets
 * tests inject a feature.
 */
package com.belribex.cti.ui.colleaguedetails

import android.app.Application
import androidx.annotation.StringRes
import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.toLiveData
import com.belribex.cti.data.Colleague
import com.belribex.cti.data.repository.AclRepositoryImpl
import com.belribex.cti.service.ObserverService
import com.belribex.cti.ui.colleaguedetails.feature.ColleagueDetailsFeature
import com.belribex.cti.ui.colleaguedetails.feature.ColleagueDetailsFeatureImpl
import io.reactivex.Flowable

class ColleagueDetailsViewModel @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE) constructor(
    app: Application,
    private var detailsFeature: ColleagueDetailsFeature
) : AndroidViewModel(app) {
    constructor(app: Application) : this(
        app,
        ColleagueDetailsFeatureImpl(
            colleaguesDataSource = ObserverService.instance.colleaguesDataSource,
            aclRepository = AclRepositoryImpl()
        )
    )

    private val _callLivaData = MutableLiveData<ColleagueDetailsModel>()

    val callLiveData: LiveData<ColleagueDetailsModel>
        get() = _callLivaData

    private val colleagueStateMapper = ColleagueStateMapper(context = app)

    /**
     * Holds the current details stream; because switchMap observes it, posting a new Flowable
     * replaces the stream the UI follows.
     */
    private val colleagueDetailsLiveData = MutableLiveData<Flowable<ColleagueDetailsModel>>()

    @UiThread
    fun getUserDetails(colleague: Colleague): LiveData<ColleagueDetailsModel> {
        getColleagueDetailsAsync(colleague)

        /**
         * flatMap from Flowable to LiveData
         */
        return colleagueDetailsLiveData.switchMap { flowable ->
            flowable?.let {
                it.toLiveData()
            } ?: MutableLiveData()
        }
    }

    @UiThread
    private fun getColleagueDetailsAsync(colleague: Colleague) {
        val model = detailsFeature.getColleagueDetails(colleague)
            .map { colleagueStateMapper.mapToViewModel(it) }
            .map { it.copy(_callLivaData) }

        // postValue delivers on the main thread later, so the switchMap returned right after this
        // call still receives it once observed.
        colleagueDetailsLiveData.postValue(model)
    }

    data class DetailsListItem(
        @StringRes val titleResId: Int,
        val text: String? = null,
        val icon: String? = null,
        val onClick: (() -> Unit)? = null,
        val onLongClick: (() -> Unit)? = null
    )
}
