/*
 * Shows the incoming-call screen used while a GSM call is also present, and wires it to
 * IncomingCallOverGsmViewModel. onCreate binds the layout, then copies the view model's name,
 * number, avatar, video-avatar, progress and finish live data onto the views. Both accept buttons
 * go through the record-audio check before vm.accept; decline calls vm.decline and closes at once.
 * On Android O and later the accept buttons stay disabled until ANSWER_PHONE_CALLS is granted.
 * After that grant, a true "isNeedEndGsmCall" intent extra makes the activity accept without a
 * tap, through checkPermission or onRequestPermissionsResult.
 */
package com.belribex.cti.ui.incoming_call

import android.Manifest
import android.annotation.TargetApi
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.signature.ObjectKey
import com.belribex.R
import com.belribex.cti.util.PermissionsManager.GrantResult
import com.belribex.cti.util.PermissionsManager.OnPermissionGrantedListener
import com.belribex.cti.util.PermissionsManager.checkAndRequestRecordAudio
import com.belribex.cti.util.PermissionsManager.processPermissionsResult
import com.belribex.cti.util.glide.loadAvatar
import com.belribex.databinding.ActivityIncomingCallOverGsmBinding

class IncomingCallOverGsmActivity : AppCompatActivity() {

    lateinit var binding: ActivityIncomingCallOverGsmBinding
    private lateinit var vm: IncomingCallOverGsmViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be assigned before any observer or listener below runs, since each of
        // them reads it.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_incoming_call_over_gsm)
        vm = ViewModelProvider(this).get(IncomingCallOverGsmViewModel::class.java)
        // finishLiveData is a single-shot event that the view model fires when the manager reports
        // INCOMING_HIDE.
        vm.finishLiveData.observe(this) {
            finish()
        }
        binding.btnAccept.setOnClickListener {
            acceptCall()
        }

        binding.btnAccept2.setOnClickListener {
            acceptCall()
        }

        // Decline closes the screen right away and does not wait for finishLiveData.
        binding.btnDecline.setOnClickListener {
            vm.decline()
            finish()
        }

        vm.nameLiveData.observe(this) {
            binding.txtName.text = it
        }

        vm.addressLiveData.observe(this) {
            binding.txtNumber.text = it
        }

        vm.avatarLiveData.observe(this) {
            // The value is the caller's number or username string posted by the view model, loaded
            // with a circle crop.
            binding.imgAvatar.loadAvatar(it, RequestOptions.circleCropTransform())
        }

        // ANSWER_PHONE_CALLS exists only from API 26, so older devices enable the buttons without
        // any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            checkPermission()
        } else {
            setEnabledButtons(true)
        }

        // Progress is true while the view model waits for SIP or is answering, and it disables
        // both accept buttons.
        vm.progressLiveData.observe(this) {
            if (it) {
                setEnabledButtons(false)
            } else {
                setEnabledButtons(true)
            }
        }

        vm.videoAvatarLiveData.observe(this) { videoAvatarUrl ->
            binding.imgAvatar.visibility = View.GONE
            binding.txtName.visibility = View.GONE
            Glide.with(this)
                .asBitmap()
                .load(videoAvatarUrl)
                .signature(ObjectKey(System.currentTimeMillis()))
                .dontAnimate()
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        binding.imgVideoAva.setImageBitmap(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        }
    }

    private fun acceptCall() {
        // When record audio is not yet granted, nothing is accepted here; the listener in
        // onRequestPermissionsResult calls acceptCall again after the grant.
        if (checkAndRequestRecordAudio(this)) {
            vm.accept()
        }
    }

    private fun setEnabledButtons(enabled: Boolean) {
        binding.btnAccept.isEnabled = enabled
        binding.btnAccept2.isEnabled = enabled
        // The spinner is visible exactly when the accept buttons are disabled.
        binding.progress.visibility = if (enabled) View.GONE else View.VISIBLE
    }


    private fun isPermissionGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ANSWER_PHONE_CALLS
        ) == PackageManager.PERMISSION_GRANTED
    }
    /* Request for permission */

    @TargetApi(Build.VERSION_CODES.O)
    fun checkPermission() {
        // Verify that the permission to answer phone calls has been granted.
        if (!isPermissionGranted()) {
            // Answer phone calls permission has not been granted.
            setEnabledButtons(false)

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ANSWER_PHONE_CALLS
                )
            ) {
            }
            // 220 is the request code that onRequestPermissionsResult matches for this permission.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ANSWER_PHONE_CALLS),
                220
            )
        } else {
            // With the permission already held, a true isNeedEndGsmCall extra makes the activity
            // accept at once; otherwise the user decides.
            if (intent != null && intent.extras != null && intent.extras!!.getBoolean(
                    "isNeedEndGsmCall",
                    false
                )
            ) {
                acceptCall()
            } else {
                setEnabledButtons(true)
            }
            // Answer phone calls permission has been granted.
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array means the request was interrupted, so the same request is made
        // again and the shared result handling is skipped.
        if (grantResults.size == 0) {
            ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.ANSWER_PHONE_CALLS
            )
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ANSWER_PHONE_CALLS),
                220
            )
            return
        } else if (requestCode == 220 && grantResults.size != 0) {
            // Only the first result is read because request 220 asks for a single permission; a
            // denial leaves the buttons disabled.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setEnabledButtons(true)
                if (intent != null && intent.extras != null && intent.extras!!.getBoolean(
                        "isNeedEndGsmCall",
                        false
                    )
                ) {
                    acceptCall()
                } else {
                    setEnabledButtons(true)
                }
            }
        }
        // Every non-empty result also reaches the shared handler, whose listener retries
        // acceptCall once record audio is granted.
        processPermissionsResult(
            this,
            requestCode,
            permissions,
            grantResults,
            object : OnPermissionGrantedListener() {
                override fun onRecordAudioPermissionGranted(result: GrantResult) {
                    if (result == GrantResult.GRANTED) {
                        acceptCall()
                    }
                }
            })
    }
}
