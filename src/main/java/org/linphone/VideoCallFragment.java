/*
 * Runs the in-call video screen: it inflates a WebRTC or a plain layout, gives the remote video
 * surface and the local preview surface to the core through AndroidVideoWindowImpl, and reattaches
 * the render target on each onResume after onPause clears it. updateFragment runs on resume and
 * from outside. In the new video-call mode it shows or hides the remote view, shadow and preview
 * from the local video direction and tells the host activity through VideoCallFragmentCallback.
 * Preview sizing has two paths: a background thread polls the sent video definition until it has
 * dimensions, and a handler loop reruns resizePreview every 50 ms. Touches on the video view and
 * frame go to gesture and scale detectors that zoom and pan the current call's video.
 */
package org.linphone;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.belribex.R;
import com.belribex.cti.webrtc.PreviewSurfaceView;
import com.belribex.cti.webrtc.WebRtc;

import org.linphone.compatibility.Compatibility;
import org.linphone.compatibility.CompatibilityScaleGestureDetector;
import org.linphone.compatibility.CompatibilityScaleGestureListener;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.MediaDirection;
import org.linphone.core.VideoDefinition;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * The fragment is its own gesture, double-tap and scale listener, so the detectors built in
 * onResume call back into the zoom methods below.
 */
public class VideoCallFragment extends Fragment implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, CompatibilityScaleGestureListener {
    private SurfaceView mVideoView, mCaptureView;
    private AndroidVideoWindowImpl androidVideoWindowImpl;
    private GestureDetector mGestureDetector;
    /**
     * 1 means no zoom; onDoubleTap toggles between 1 and a view-derived factor, and onScale clamps
     * it between 0.1 and that same factor.
     */
    private float mZoomFactor = 1f;
    /**
     * Normalized zoom centre in the range 0 to 1, clamped in onScroll; both start at 0 and become
     * 0.5 only after resetZoom runs.
     */
    private float mZoomCenterX, mZoomCenterY;
    private CompatibilityScaleGestureDetector mScaleDetector;
    private boolean isWebRtcEnabled;
    /**
     * Set in onResume and cleared in onPause, so getInstance returns null while the fragment is
     * paused.
     */
    private static VideoCallFragment instance;
    private InCallFragment inCallScreen;
    private View videoSurfaceShadow;
    private View video_frame;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the fragment; the
     * preview thread and the resize loop post their UI work through it.
     */
    private Handler mHandler=new Handler();

    public interface VideoCallFragmentCallback {
        void onVideoFragmentUpdate(boolean viewIsShowed);
    }
    /**
     * Set in onAttach from the host context and cleared in onDetach, which is why updateFragment
     * checks it for null.
     */
    private VideoCallFragmentCallback callback;
    /**
     * Root view kept so the runnable posted by the preview thread can request a fresh layout pass.
     */
    private View globalView=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This flag picks the layout and decides what is handed to the core as the video window.
        // It also decides whether mVideoView is treated as a GLSurfaceView in onResume and
        // onPause.
        isWebRtcEnabled = WebRtc.available();
        inCallScreen=InCallFragment.instance();

        View view = inflater.inflate(isWebRtcEnabled ? R.layout.fragment_video_webrtc : R.layout.fragment_video, container, false);
        globalView=view;
        
        mVideoView = (SurfaceView) view.findViewById(R.id.surfaceVideo);
        // Only the WebRTC layout can give a SurfaceViewRenderer; aspect-fit scaling keeps the
        // whole remote frame visible inside the view.
        if (mVideoView instanceof SurfaceViewRenderer) {
            ((SurfaceViewRenderer) mVideoView).setEnableHardwareScaler(true);
            ((SurfaceViewRenderer) mVideoView).setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        }

        mCaptureView = (SurfaceView) view.findViewById(R.id.surfacePreview);
        mCaptureView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        videoSurfaceShadow=view.findViewById(R.id.viewShadow);
        video_frame=view.findViewById(R.id.video_frame);

        // In the old mode the remote view is shown at once; in the new mode updateFragment sets
        // its visibility from the video direction instead.
        if( !LinphoneActivity.isNewVodeoCallMode() ){
            mVideoView.setVisibility(View.VISIBLE);
        }
        // Puts the preview above the remote video as a media overlay, so the two stacked surfaces
        // draw in a fixed order.
        fixZOrder(mVideoView, mCaptureView);

        // The wrapper reports when each surface becomes ready or is destroyed; the listener is
        // attached before init() so those callbacks reach the core.
        androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, mCaptureView);
        androidVideoWindowImpl.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {
            @Override
            public void onVideoRenderingSurfaceReady(final AndroidVideoWindowImpl vw, final SurfaceView surface) {
                // With WebRTC the core gets the raw SurfaceView, otherwise the wrapper. mVideoView
                // is replaced by the ready surface so later visibility and zoom code acts on it.
                LinphoneManager.getLc().setNativeVideoWindowId(isWebRtcEnabled ? surface : vw);
                mVideoView = surface;
            }

            @Override
            public void onVideoRenderingSurfaceDestroyed(final AndroidVideoWindowImpl vw) {
                try {
                    // Clearing the window id on destroy stops the core from holding the destroyed
                    // surface; a failure here is only logged.
                    LinphoneManager.getLc().setNativeVideoWindowId(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onVideoPreviewSurfaceReady(final AndroidVideoWindowImpl vw, final SurfaceView surface) {
                mCaptureView = surface;
                LinphoneManager.getLc().setNativePreviewWindowId(mCaptureView);
                // The preview size can only be applied once its surface exists, so a resize runs
                // here too.
                resizePreview();
            }

            @Override
            public void onVideoPreviewSurfaceDestroyed(final AndroidVideoWindowImpl vw) {
                try {
                    LinphoneManager.getLc().setNativePreviewWindowId(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        androidVideoWindowImpl.init();

        // One listener serves both the video view and the frame. It feeds the scale detector if
        // there is one, then the gesture detector, and brings back hidden call controls. Returning
        // true consumes every event, so the later parts of a gesture, such as scroll and
        // double-tap, keep arriving.
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mScaleDetector != null) {
                    mScaleDetector.onTouchEvent(event);
                }
                mGestureDetector.onTouchEvent(event);

                if(inCallScreen!=null)inCallScreen.displayVideoCallControlsIfHidden();

                return true;
            }
        };

        mVideoView.setOnTouchListener(onTouchListener);
        video_frame.setOnTouchListener(onTouchListener);

        // Gives InCallFragment a reference to this fragment, then starts polling for the preview
        // size.
        if(inCallScreen!=null)inCallScreen.bindVideoFragment(this);
        updatePriviewSizeFix();
        return view;
    }

    public boolean isVideoWiewShow(){
        return mVideoView.getVisibility()==View.VISIBLE;
    }

    /**
     * Needs a current call with local params; any exception in the new-mode block is logged and
     * skipped, and the dialler and control steps still run.
     */
    public void updateFragment() {
        Log.i("video_test", "VideoCallFragment::updateFragment()");
        if( LinphoneActivity.isNewVodeoCallMode() ) {
            try {
                Call linphoneCall = LinphoneManager.getLc().getCurrentCall();
                LinphoneManager.CallParamContainer callParamContainer=LinphoneManager.getLocalParam(linphoneCall);
                MediaDirection dir=callParamContainer.getVideoDirection();
                // Any of the three video-carrying directions counts as video on: the remote view
                // and shadow become visible and the callback gets true.
                if (dir == MediaDirection.RecvOnly || dir == MediaDirection.SendRecv || dir == MediaDirection.SendOnly) {
                    if (mVideoView.getVisibility() != View.VISIBLE) {
                        mVideoView.setVisibility(View.VISIBLE);
                    }
                    if (videoSurfaceShadow.getVisibility() != View.VISIBLE) videoSurfaceShadow.setVisibility(View.VISIBLE);
                    try {
                        if(callback != null)callback.onVideoFragmentUpdate(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i("video_test", "VideoCallFragment::updateFragment() mVideoView-VISIBLE");
                } else {
                    // INVISIBLE rather than GONE keeps the views in layout, so the shadow still
                    // has the width and height that resizePreview reads.
                    if (mVideoView.getVisibility() != View.INVISIBLE) {
                        mVideoView.setVisibility(View.INVISIBLE);
                    }
                    if (videoSurfaceShadow.getVisibility() != View.INVISIBLE) videoSurfaceShadow.setVisibility(View.INVISIBLE);

                    try {
                        if(callback != null)callback.onVideoFragmentUpdate(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i("video_test", "VideoCallFragment::updateFragment() mVideoView-INVISIBLE");
                }
                // When the device has a camera but the local side does not send, for example
                // RecvOnly or Inactive, the preview and the switch-camera button are hidden.
                // Otherwise, including a device with no camera, the preview poll restarts and the
                // button shows in chathams_blue for SendOnly or in disable_edit for SendRecv and
                // the other cases.
                if (AndroidCameraConfiguration.retrieveCameras().length > 0 && dir != MediaDirection.SendOnly && dir != MediaDirection.SendRecv) {
                    if (mCaptureView.getVisibility() != View.INVISIBLE) mCaptureView.setVisibility(View.INVISIBLE);
                    try {
                        if( LinphoneActivity.isNewVodeoCallMode()) InCallFragment.instance().hideSwichCamButton();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    updatePriviewSizeFix();
                    try {
                        if( LinphoneActivity.isNewVodeoCallMode() )
                            if(dir==MediaDirection.SendOnly)
                                InCallFragment.instance().showSwichCamButton(getResources().getColor(R.color.chathams_blue));
                             else
                                InCallFragment.instance().showSwichCamButton(getResources().getColor(R.color.disable_edit));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }catch (Exception e){ e.printStackTrace();   }
        }
        // InCallFragment.instance() may fail here, so the call is guarded; the resize loop below
        // still starts.
        try {
            InCallFragment.instance().resetControlsHidingCallBack();
            InCallFragment.instance().hideDialler();
        } catch (Exception e) {
            e.printStackTrace();
        }
        resizePreview(0);

    }
    /**
     * Resizes now, then reschedules itself every 50 ms until count passes 100: counts 0 to 101
     * give 102 resizes over about 5 s. The loop stops early once the fragment is being removed,
     * and each updateFragment call starts a separate loop.
     */
    private void resizePreview(final int count){
        resizePreview();
        if(count>100)return;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (VideoCallFragment.this.isRemoving()) return;
                    resizePreview(count+1);
                }catch (Exception e){e.printStackTrace();}
            }
        },50);
    }
    /**
     * A background thread sleeps 100 ms, then 50 ms per retry, for up to 200 tries (about 10 s),
     * until the local sent video definition has a positive width and height. It then posts one UI
     * runnable that sizes the preview, shows it and requests layout. Exceptions, for example when
     * there is no current call, are swallowed and count as a try.
     */
    private void updatePriviewSizeFix(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                while (index < 200) {
                    long timer=50;
                    if(index==0) timer=100;
                    try {
                        Thread.sleep(timer);
                        LinphoneManager.CallParamContainer.VideoDefinition videoDefinition = LinphoneManager.getLocalParam(LinphoneManager.getInstance().getCurrentCall()).getSentVideoDefinition();
                        if (videoDefinition.getWidth() > 0 && videoDefinition.getHeight() > 0) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        updatePriviewSize();
                                        if (mCaptureView.getVisibility() != View.VISIBLE)
                                            mCaptureView.setVisibility(View.VISIBLE);
                                        globalView.requestLayout();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Ends the thread after the single successful post, so the preview is
                            // sized only once per poll.
                            return;
                        }
                    }catch (Exception e){ }
                    index++;
                }
            }
        }).start();
    }

    /**
     * The scale is the longer sent side over the shorter one. One side of the preview's current
     * layout params is kept and the other is derived from it. Landscape 640x480 gives 1.333: a
     * height of 300 becomes a width of 400. Portrait 480x640 gives the same scale: a width of 300
     * becomes a height of 400. Equal sides take the portrait branch with scale 1.
     */
    private boolean updatePriviewSize() {
        try {
            LinphoneManager.CallParamContainer.VideoDefinition videoDefinition = LinphoneManager.getLocalParam(LinphoneManager.getLc().getCurrentCall()).getSentVideoDefinition();
            float widthTemp, heightTemp;
            float scale;
            boolean isLandscape = (videoDefinition.getWidth() > videoDefinition.getHeight());

            if (isLandscape) {
                widthTemp = videoDefinition.getWidth();
                heightTemp = videoDefinition.getHeight();
            } else {
                heightTemp = videoDefinition.getWidth();
                widthTemp = videoDefinition.getHeight();
            }
            scale = widthTemp / heightTemp;

            if (isLandscape) {
                mCaptureView.getLayoutParams().width = (int) (mCaptureView.getLayoutParams().height * scale);
            } else {
                mCaptureView.getLayoutParams().height = (int) (mCaptureView.getLayoutParams().width * scale);
            }

            // True only when both layout dimensions are positive; the MATCH_PARENT and
            // WRAP_CONTENT constants are negative, so they count as false.
            return mCaptureView.getLayoutParams().width > 0 && mCaptureView.getLayoutParams().height > 0;
        }catch (Exception e){e.printStackTrace();}
        return false;
    }


    private void fixZOrder(SurfaceView video, SurfaceView preview) {
        video.setZOrderOnTop(false);
        preview.setZOrderOnTop(true);
        preview.setZOrderMediaOverlay(true);
    }

    /**
     * With WebRTC the preview view does the switch. Otherwise the loop finds the index of the
     * current device. Index 1 switches to index 0; any other index switches to index 1 when there
     * are two or more devices, or else stays at cameras[camId]. With [A,B]: A goes to B and B goes
     * to A. With only [A], A stays on A. An empty list throws at cameras[0], which is caught and
     * logged.
     */
    public void switchCamera() {
        if (isWebRtcEnabled) {
            WebRtc.switchCamera((PreviewSurfaceView) mCaptureView);
            return;
        }
        try {
            String overrivedeCamera=LinphoneManager.getLc().getVideoDevice();
            String cameras[] = LinphoneManager.getLc().getVideoDevicesList();
            int camId = 0;
            for (String camera : cameras) {
                if (camera.equals(overrivedeCamera)) {
                    break;
                }
                camId++;
            }
            String newDevice;
            if (camId == 1) {
                newDevice=cameras[0];
            } else if(cameras.length>1){
                newDevice=cameras[1];
            } else {
                newDevice=cameras[camId];
            }
            LinphoneManager.getLc().setVideoDevice(newDevice);
            // Asks CallManager to update the call after the device change.
            CallManager.getInstance().updateCall();
        } catch (ArithmeticException | ArrayIndexOutOfBoundsException ae) {
            org.linphone.oldmediastream.Log.e("Cannot swtich camera : no camera");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        instance = this;

        try {
            // In the non-WebRTC layout the remote view is a GLSurfaceView whose renderer must
            // resume with the fragment; the flag guards the cast.
            if (mVideoView != null && !isWebRtcEnabled) ((GLSurfaceView) mVideoView).onResume();
            if (androidVideoWindowImpl != null) {
                // Reattaches the render target that onPause cleared, using the same
                // surface-or-wrapper choice as the ready callback.
                synchronized (androidVideoWindowImpl) {
                    LinphoneManager.getLc().setNativeVideoWindowId(isWebRtcEnabled ? (SurfaceView) mVideoView : androidVideoWindowImpl);
                }
            }
            // The detectors are rebuilt on every resume; onDestroy tears down the last pair.
            mGestureDetector = new GestureDetector(getContext(), this);
            mScaleDetector = Compatibility.getScaleGestureDetector(getContext(), this);

            updateFragment();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static VideoCallFragment getInstance() {
        return instance;
    }

    @Override
    public void onPause() {
        // Cleared first, so getInstance callers stop reaching this fragment before its video is
        // detached.
        instance = null;

        if (mVideoView != null && !isWebRtcEnabled) ((GLSurfaceView) mVideoView).onPause();
        if (androidVideoWindowImpl != null) {
            synchronized (androidVideoWindowImpl) {
                LinphoneManager.getLc().setNativeVideoWindowId(null);
            }
        }

        super.onPause();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Works only on an established call. The first tap zooms to max(h / (w*3/4), w / (h*3/4))
        // using integer w*3/4: for a 1080x1920 view that is max(1920/810, 1080/1440) ≈ 2.37. The
        // next tap resets to 1 with the centre at 0.5.
        if (LinphoneUtils.isCallEstablished(LinphoneManager.getLc().getCurrentCall())) {
            if (mZoomFactor == 1f)
                mZoomFactor = Math.max((float) mVideoView.getHeight() / (mVideoView.getWidth() * 3 / 4), (float) mVideoView.getWidth() / (mVideoView.getHeight() * 3 / 4));
            else resetZoom();

            LinphoneManager.getLc().getCurrentCall().zoom(mZoomFactor, mZoomCenterX, mZoomCenterY);
            return true;
        }
        return false;
    }

    private void resetZoom() {
        mZoomFactor = 1f;
        mZoomCenterY = 0.5f;
        mZoomCenterX = 0.5f;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Pans only while zoomed in and the call is established. Each scroll event moves the
        // centre by a fixed 0.01 whatever its distance: positive distanceX moves it right,
        // negative distanceY moves it down. The result is then clamped to the range 0 to 1.
        if (LinphoneUtils.isCallEstablished(LinphoneManager.getLc().getCurrentCall()) && mZoomFactor > 1f) {
            if (distanceX > 0 && mZoomCenterX < 1) mZoomCenterX += 0.01;
            else if (distanceX < 0 && mZoomCenterX > 0) mZoomCenterX -= 0.01;

            if (distanceY < 0 && mZoomCenterY < 1) mZoomCenterY += 0.01;
            else if (distanceY > 0 && mZoomCenterY > 0) mZoomCenterY -= 0.01;

            if (mZoomCenterX > 1) mZoomCenterX = 1;
            if (mZoomCenterX < 0) mZoomCenterX = 0;
            if (mZoomCenterY > 1) mZoomCenterY = 1;
            if (mZoomCenterY < 0) mZoomCenterY = 0;

            LinphoneManager.getLc().getCurrentCall().zoom(mZoomFactor, mZoomCenterX, mZoomCenterY);
            return true;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return false;
    }

    @Override
    public boolean onScale(CompatibilityScaleGestureDetector detector) {
        // Multiplies by the pinch factor, then caps at the double-tap zoom and floors at 0.1; with
        // a cap of 2.37, a zoom of 2.0 pinched by 1.5 gives 2.37. Unlike double-tap, it only needs
        // a current call, not an established one.
        mZoomFactor *= detector.getScaleFactor();

        float minZoom = Math.max((float) mVideoView.getHeight() / (mVideoView.getWidth() * 3 / 4), (float) mVideoView.getWidth() / (mVideoView.getHeight() * 3 / 4));

        mZoomFactor = Math.max(0.1f, Math.min(mZoomFactor, minZoom));

        Call call = LinphoneManager.getLc().getCurrentCall();
        if (call != null) {
            call.zoom(mZoomFactor, mZoomCenterX, mZoomCenterY);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Detaches the touch listener, releases the window wrapper and destroys the detectors. The
        // zoom fields and the callback are left in place.
        inCallScreen=null;
        mCaptureView = null;

        if (mVideoView != null) {
            mVideoView.setOnTouchListener(null);
            mVideoView = null;
        }
        if (androidVideoWindowImpl != null) {
            androidVideoWindowImpl.release();
            androidVideoWindowImpl = null;
        }

        if (mGestureDetector != null) {
            mGestureDetector.setOnDoubleTapListener(null);
            mGestureDetector = null;
        }
        if (mScaleDetector != null) {
            mScaleDetector.destroy();
            mScaleDetector = null;
        }

        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement VideoCallFragmentCallback; a failed cast is rethrown with a
            // message naming the context.
            callback = (VideoCallFragmentCallback) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement VideoCallFragmentCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback=null;
    }

    /**
     * Uses the current call, or the first call when there is none, and acts only when the local
     * video direction carries video. A zero sent definition falls back to the core's preferred
     * definition.
     */
    private void resizePreview() {
        try {
            Core lc = LinphoneManager.getLc();
            if (lc.getCallsNb() > 0) {
                Call call = lc.getCurrentCall();
                if (call == null) {
                    call = lc.getCalls()[0];
                }
                if (call == null) return;
                LinphoneManager.CallParamContainer localCallParams = LinphoneManager.getLocalParam(call);
                LinphoneManager.CallParamContainer remoteCallParams = LinphoneManager.getRemoteParam(call);
                MediaDirection localVideo = localCallParams.getVideoDirection();
                MediaDirection remoteVideo = remoteCallParams.getVideoDirection();

                if (localVideo == MediaDirection.SendOnly || localVideo == MediaDirection.SendRecv || localVideo == MediaDirection.RecvOnly) {
                    Point size = new Point();
                    getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                    VideoDefinition definition = call.getCurrentParams().getSentVideoDefinition();

                    if (definition.getWidth() == 0 || definition.getHeight() == 0) {
                        org.linphone.oldmediastream.Log.w("Couldn't get sent video definition, using default video definition");
                        definition = lc.getPreferredVideoDefinition();
                    }

                    int width = definition.getWidth();
                    int height = definition.getHeight();

                    // Full-size centred preview when the local side only sends or the remote side
                    // sends nothing. It fits inside the shadow with its aspect ratio kept: 640x480
                    // has scale 0.75, which is below the ratio 1.389 of a 1080x1500 shadow, so the
                    // preview becomes 1080x810.
                    if (localVideo == MediaDirection.SendOnly || (remoteVideo != MediaDirection.SendRecv && remoteVideo != MediaDirection.SendOnly)) {
                        float scale = height / (float) width;
                        if (scale > videoSurfaceShadow.getHeight() / (float) videoSurfaceShadow.getWidth()) {
                            height = videoSurfaceShadow.getHeight();
                            width = (int) ((float) videoSurfaceShadow.getHeight() / scale);
                        } else {
                            width = videoSurfaceShadow.getWidth();
                            height = (int) (videoSurfaceShadow.getWidth() * scale);
                        }

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCaptureView.getLayoutParams();
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        mCaptureView.setLayoutParams(params);
                    } else if (localVideo == MediaDirection.SendRecv || localVideo == MediaDirection.RecvOnly) {
                        float common = LinphoneUtils.dipToPixels(getContext(), 145);
                        int previewHeight = (int) common;
                        if (size.x > size.y) {
                            previewHeight = (int) (common * (height / (float) width));
                        }
                        org.linphone.oldmediastream.Log.d("Video height is " + height + ", width is " + width);
                        width = width * previewHeight / height;

                        if (mCaptureView == null) {
                            org.linphone.oldmediastream.Log.e("mCaptureView is null !");
                            return;
                        }

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCaptureView.getLayoutParams();
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                        mCaptureView.setLayoutParams(params);
                        height = previewHeight;
                    }
                    // Sets the preview surface's buffer size. The view's layout size comes from
                    // the rule changes above and from updatePriviewSize.
                    mCaptureView.getHolder().setFixedSize(width, height);
                    org.linphone.oldmediastream.Log.d("Video preview size set to " + width + "x" + height);
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }
}
