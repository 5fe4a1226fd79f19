/*
 * Shows one colleague's details screen, with the colleague passed in the launching intent.
 * onCreate binds to ObserverService, and only once that connection arrives does it subscribe to
 * the details LiveData; each emission fills the title, header status, list adapter and map marker.
 * The map loads asynchronously, and putMarker runs both when the map is ready and when details
 * arrive, so whichever comes second places the marker. The avatar and call LiveData are observed
 * from onCreate, and a "visible" flag in default shared preferences tracks whether the screen is
 * resumed.
 */
package com.belribex.cti.ui.colleaguedetails

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.belribex.R
import com.belribex.cti.ChatActivity
import com.belribex.cti.data.Colleague
import com.belribex.cti.data.chat.IChat
import com.belribex.cti.service.ObserverService
import com.belribex.cti.ui.viewmodel.AvatarModel
import com.belribex.cti.util.call
import com.belribex.cti.util.updateStatus
import com.belribex.databinding.ActivityColleagueDetailsBinding

private const val EXTRA_COLLEAGUE = "colleague"
private const val DEFAULT_CAMERA_ZOOM = 16f

class ColleagueDetailsActivity : AppCompatActivity() {

    companion object {

        /**
         * When set, both view models below are built through this factory; otherwise the default
         * provider is used.
         */
        var vmFactory: ViewModelProvider.Factory? = null

        fun startIntent(context: Context, chat: IChat): Intent {
            return Intent(context, ColleagueDetailsActivity::class.java).apply {
                // The chat must be Parcelable or this cast throws ClassCastException; it is read
                // back below as a Colleague.
                putExtra(EXTRA_COLLEAGUE, chat as Parcelable)
            }
        }

        fun start(context: Context, chat: IChat) {
            context.startActivity(
                startIntent(context, chat)
            )
        }
    }

    private lateinit var binding: ActivityColleagueDetailsBinding
    private var colleagueDetails: ColleagueDetailsModel? = null
    private var map: GoogleMap? = null
    private var mapMarker: Marker? = null
    private var observerBounded = false

    private val colleagueDetailsVm: ColleagueDetailsViewModel by lazy {
        if (vmFactory != null) ViewModelProvider(this, vmFactory!!).get(ColleagueDetailsViewModel::class.java)
        else ViewModelProvider(this).get(ColleagueDetailsViewModel::class.java)
    }

    private val avatarVm: AvatarModel by lazy {
        if (vmFactory != null) ViewModelProvider(this, vmFactory!!).get(AvatarModel::class.java)
        else ViewModelProvider(this).get(AvatarModel::class.java)
    }

    private val colleague: Colleague by lazy {
        // Throws IllegalStateException when the extra is missing; first accessed during onCreate
        // through observeAvatar.
        intent?.getParcelableExtra<Colleague>(EXTRA_COLLEAGUE)
            ?: throw IllegalStateException("There is no Colleague in extra")
    }


    private val detailsAdapter = ColleagueDetailsAdapter(this)


    private val serviceConnection = object : ServiceConnection {

        // The binder itself is ignored; the connection only triggers the details subscription.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            this@ColleagueDetailsActivity.onObserverServiceBounded()
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binding must be assigned before the setup calls below, which all read views from it.
        binding =
            DataBindingUtil.setContentView(this, R.layout.activity_colleague_details)

        setupBackButton()
        setupAdapter()
        setupMap()

        bindObserverService()
        observeAvatar()
        observeCall()
    }

    private fun observeCall() {
        colleagueDetailsVm.callLiveData.observe(this) {
            // A null or blank extension starts no call; for example "  " becomes null, and the
            // display name falls back to the extension when name is null.
            it?.extension?.ifBlank { null }?.let { ext ->
                call(this, ext, it.name ?: ext, {
                    // Both callbacks close the chat screen, if one exists, and this screen.
                    ChatActivity.getInstance()?.finish()
                    finish()
                }, {
                    ChatActivity.getInstance()?.finish()
                    finish()
                })
            }
        }
    }

    private fun setupBackButton() {
        binding.buttonBack.setOnClickListener { finish() }
    }

    private fun setupAdapter() {
        binding.recyclerViewDetails.adapter = detailsAdapter
        binding.recyclerViewDetails.layoutManager = LinearLayoutManager(this)
    }

    private fun setupMap() {
        fixMapScrolling()
        (supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment)?.getMapAsync { map ->
            this@ColleagueDetailsActivity.map = map
            putMarker()
        }
    }

    // Keeps the scroll view from stealing touch gestures meant for the map
    @SuppressLint("ClickableViewAccessibility")
    private fun fixMapScrolling() = with(binding) {
        transparentImage.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    scrollView.requestDisallowInterceptTouchEvent(false)
                    true
                }
                // Returning false lets the gesture continue to the map while the scroll view is
                // told not to intercept it.
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    scrollView.requestDisallowInterceptTouchEvent(true)
                    false
                }
                else -> true
            }
        }
    }

    private fun putMarker() {
        val location = colleagueDetails?.location
        // The map section is hidden while there is no location and shown once one arrives.
        binding.layoutMap.visibility = if (location == null) View.GONE else View.VISIBLE
        location ?: return
        // An existing marker is moved rather than a second one added.
        if (mapMarker != null) moveMarker() else addMarker()
    }

    private fun addMarker() {
        colleagueDetails ?: return
        val (lat, lng) = colleagueDetails?.location ?: return
        val position = LatLng(lat, lng)
        val markerOptions = MarkerOptions().position(position).title(colleagueDetails!!.name)
        // If the map is not ready yet, mapMarker stays null, so the later getMapAsync callback
        // adds the marker instead.
        mapMarker = map?.addMarker(markerOptions)?.also { it.showInfoWindow() }
        try {
            // A failure while moving the camera is only printed, so the marker and map type are
            // still set.
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(position, DEFAULT_CAMERA_ZOOM))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        map?.mapType = GoogleMap.MAP_TYPE_NORMAL
    }

    private fun moveMarker() {
        val location = colleagueDetails?.location ?: return
        val (lat, lng) = location
        // Only the position changes; the title and camera keep their values from addMarker.
        mapMarker?.position = LatLng(lat, lng)
    }

    private fun bindObserverService() {
        // Records whether binding succeeded, so onDestroy unbinds only a connection that was made.
        observerBounded = bindService(
            Intent(this, ObserverService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    private fun onObserverServiceBounded() {
        observerColleagueDetails()
        // Sets a status with no presence until details arrive and updateHeader passes the real
        // one.
        updateStatus(binding.statusBackground, binding.statusLed2, null, this)
    }

    private fun observerColleagueDetails() {
        colleagueDetailsVm.getUserDetails(colleague).observe(this) {
            colleagueDetails = it
            // The avatar is reloaded on every details emission, not only once in observeAvatar.
            avatarVm.loadAvatar(colleague)
            updateTitle()
            updateHeader()
            detailsAdapter.colleagueDetails = it
            putMarker()
        }
    }

    private fun observeAvatar() {
        avatarVm.avatar.observe(this) {
            // A null drawable leaves the current image in place.
            it?.let { binding.imageAvatar.setImageDrawable(it) } ?: return@observe
        }
        avatarVm.loadAvatar(colleague)
    }

    private fun updateTitle() {
        binding.textViewTitle.text = colleagueDetails?.name
    }

    private fun updateHeader() {
        colleagueDetails?.name?.let { binding.textViewContactName.text = it }
        colleagueDetails?.colleaguePresence?.let {
            updateStatus(binding.statusBackground, binding.statusLed2, it, this)
        }
    }

    override fun onDestroy() {
        if (observerBounded) unbindService(serviceConnection)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The flag is true only between onResume and onPause.
        saveVisibilityFlag(true)
    }

    override fun onPause() {
        // Written before super.onPause so the flag turns false as the screen leaves the
        // foreground.
        saveVisibilityFlag(false)
        super.onPause()
    }

    private fun saveVisibilityFlag(isVisible: Boolean) {
        val context = this
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = sharedPrefs.edit()
        edit.putBoolean("visible", isVisible)
        // apply writes asynchronously, so a read straight after may still see the previous value.
        edit.apply()
    }

}
