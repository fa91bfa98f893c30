/*
 * Runs a one-to-one audio and video call screen. It first checks camera and microphone
 * permissions. Once they are granted, init sets up two WebRTC surfaces that share one EGL context,
 * asks the presenter to connect to the server, and shows the outgoing or incoming panel according
 * to the OPERATION extra. The presenter then drives the call through the view callbacks:
 * socketConnect starts the call, startCallIng starts the timer, socketMsgListener reacts to socket
 * messages, and disconnect releases rendering and finishes. Button clicks become presenter calls,
 * and hang-up paths end in stopCalling; isAccepted lets pick-up and socket connection happen in
 * either order.
 */
package com.velvetra.demo.one2one;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnedor.mp.sdk.videocalllib.util.RingAudioManager;
import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.R;
import com.velvetra.demo.application.BaseApplication;
import com.velvetra.demo.util.SoftKeyboardUtil;
import com.velvetra.demo.util.ToastUtil;
import com.velvetra.webrtcpeer.rtc_plugins.ProxyRenderer;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

/**
 * Acts as the presenter's One2OneView: it hands the presenter the camera capturer, the EGL context
 * and the two proxy renderers, and it switches the call panels when the presenter calls back.
 */
public class One2OneActivity extends MvpActivity<One2OneView, One2OnePresenter> implements One2OneView {

    private static final String TAG = One2OneActivity.class.getSimpleName() + "-----";
    protected SurfaceViewRenderer vGLSurfaceViewCallFull, vGLSurfaceViewCallPip;
    protected RelativeLayout rlCalling;
    protected RelativeLayout rlCallingView;
    protected ImageView imgHead;
    protected TextView tvTargetId;
    protected TextView tvStatusDescribe;
    protected RelativeLayout rlRingOutView;
    protected ImageView imgCallingHangUp;
    protected LinearLayout llRingInView;
    protected ImageView imgRingHangOff;
    protected ImageView imgRingPickUp;
    protected RelativeLayout rlTalkingView;
    protected Chronometer chronometerTimer;
    protected ImageView imgTalkingHangUp;
    protected ImageView imgVideoControl;
    protected TextView tvVideoControl;
    protected ImageView imgAudioControl;
    protected TextView tvAudioControl;
    /**
     * Cached result of the last getCallingDuration call, in milliseconds.
     */
    public long callingDuration;
    /**
     * Tracks whether the call is in video mode; videoControl flips it and the SOCKET_VIDEO_ON/OFF
     * messages set it, so the toggle button always acts on the current mode.
     */
    public boolean haveVideoStream = true;
    /**
     * True while the presenter has been told to disable the local audio stream; the audio button
     * flips it on each click.
     */
    public boolean disableMic = false;
    private EglBase rootEglBase;
    private ProxyRenderer localProxyRenderer;
    private ProxyRenderer remoteProxyRenderer;
    private Toast logToast;
    /**
     * True when the local feed is drawn on the full-screen surface and the remote feed on the
     * small overlay surface.
     */
    private boolean isSwappedFeeds;
    private String userCode;
    private String peer;
    /**
     * Read from the OPERATION extra: 0 is the caller side and 1 is the callee side; any other
     * value shows no call panel in init.
     */
    private int operation;
    private String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Refilled on every permission check with only the permissions not yet granted; only its size
     * decides whether to request.
     */
    private List<String> mPermissionList = new ArrayList<>();
    private final int mRequestCode = 100;//权限请求码
    /**
     * Set when the user is sent to the system settings screen from the permission dialog.
     */
    private boolean isToSettings = false;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the callee picks up before the socket is connected, so socketConnect can start the
     * call later instead of dropping the answer.
     */
    private boolean isAccepted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("op", getLocalClassName() + "activity onCreate");
        setContentView(R.layout.activity_one2one);
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // userCode is the local id and PEER the remote id; socketConnect and pick-up pass them as
        // from/to in an order that depends on which side placed the call.
        final Intent intent = getIntent();
        userCode = intent.getStringExtra("userCode");
        peer = intent.getStringExtra("PEER");
        operation = intent.getIntExtra("OPERATION", 0);
        findView();
        setListener();
        // Used only by the permission dialog to tell other app components that the call was
        // abandoned for lack of permission.
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    }

    @Override
    protected void onStart() {
        if (isToSettings) {
            isToSettings = false;
        }
        // Runs on every start, so permissions are checked again on returning from the settings
        // screen; init's own guard stops a second setup.
        checkPermissionAndInit();
        super.onStart();
    }

    protected void findView() {
        vGLSurfaceViewCallFull = findViewById(R.id.vGLSurfaceViewCallFull);
        vGLSurfaceViewCallPip = findViewById(R.id.vGLSurfaceViewCallPip);
        rlCalling = findViewById(R.id.rl_calling);
        rlCallingView = findViewById(R.id.calling_view);
        imgHead = findViewById(R.id.head_img);
        tvTargetId = findViewById(R.id.targetid_text);
        tvStatusDescribe = findViewById(R.id.status_describe);
        rlRingOutView = findViewById(R.id.ring_out_view);
        imgCallingHangUp = findViewById(R.id.calling_hangup);
        llRingInView = findViewById(R.id.ring_in_view);
        imgRingHangOff = findViewById(R.id.ring_hangoff);
        imgRingPickUp = findViewById(R.id.ring_pickup);
        rlTalkingView = findViewById(R.id.talking_view);
        chronometerTimer = findViewById(R.id.timer);
        imgTalkingHangUp = findViewById(R.id.talking_hangup);
        imgAudioControl = findViewById(R.id.iv_audio_control);
        imgVideoControl = findViewById(R.id.iv_video_control);
        tvAudioControl = findViewById(R.id.tv_audio_control);
        tvVideoControl = findViewById(R.id.tv_video_control);
    }

    protected void setListener() {
        imgCallingHangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callingHangUpClick();
            }
        });
        imgTalkingHangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                talkingHangUp();
            }
        });
        imgVideoControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoControl();
            }
        });
        imgAudioControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (disableMic) {
                    presenter.setAudioStream(true);
                    imgAudioControl.setImageResource(R.mipmap.icon_audio_off);
                    disableMic = false;
                } else {
                    presenter.setAudioStream(false);
                    imgAudioControl.setImageResource(R.mipmap.icon_audio_on);
                    disableMic = true;
                }

            }
        });
    }

    /**
     * Guards init so renderers, EGL and the server connection are set up once per activity
     * instance, even though onStart calls it repeatedly.
     */
    private boolean inited = false;

    protected void init() {
        if (inited) {
            return;
        }

        // Makes the hardware volume keys adjust the voice-call stream while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // Create video renderers.
        localProxyRenderer = new ProxyRenderer();
        remoteProxyRenderer = new ProxyRenderer();

        // Both surface renderers are initialised on this one EGL context, and the presenter gets
        // the same context through getEglBaseContext; disconnect releases it after the surfaces.
        rootEglBase = EglBase.create();
        vGLSurfaceViewCallFull.init(rootEglBase.getEglBaseContext(), null);
        vGLSurfaceViewCallFull.setScalingType(RendererCommon.ScalingType
                .SCALE_ASPECT_BALANCED);
        vGLSurfaceViewCallFull.setEnableHardwareScaler(true);
        vGLSurfaceViewCallFull.setMirror(true);

        vGLSurfaceViewCallPip.init(rootEglBase.getEglBaseContext(), null);
        vGLSurfaceViewCallPip.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
        vGLSurfaceViewCallPip.setEnableHardwareScaler(true);
        vGLSurfaceViewCallPip.setMirror(true);
        vGLSurfaceViewCallPip.setZOrderMediaOverlay(true);//预览框置于最顶层
        // A tap on the overlay swaps the feeds; the drag listener returns true after a real move,
        // which keeps a drag from also counting as a tap.
        vGLSurfaceViewCallPip.setOnClickListener(view -> setSwappedFeeds(!isSwappedFeeds));
        vGLSurfaceViewCallPip.setOnTouchListener(new DragViewOnTouchListener());//设置预览窗拖拽

        // Start with local feed in fullscreen.
        setSwappedFeeds(true);
        tvTargetId.setText(peer);
        // The outgoing call itself is not placed here; it waits for the presenter to report the
        // connection through socketConnect.
        presenter.connectServer();//连接服务器

        // Caller shows the waiting panel; callee starts the ringtone and wires the answer and
        // reject buttons through incomingCalling.
        if (operation == 0) {
            this.showRingingOutView();
        } else if (operation == 1) {
            this.incomingCalling(peer);
        }
        // Call status goes to 1 once setup is done, 2 when talking starts in startCallIng, and 0
        // in stopCalling.
        CallStatusUtil.setCallStatus(1);
        inited = true;
    }

    /**
     * 预览框切换
     */
    @Override
    public void setSwappedFeeds(boolean isSwappedFeeds) {
        // Routes each proxy renderer to a surface and mirrors only the surface showing the local
        // feed. For example, with true the local feed goes full screen and is mirrored, while the
        // remote feed sits in the overlay unmirrored; false reverses both.
        Logging.d(TAG, "setSwappedFeeds: " + isSwappedFeeds);
        this.isSwappedFeeds = isSwappedFeeds;
        localProxyRenderer.setTarget(isSwappedFeeds ? vGLSurfaceViewCallFull : vGLSurfaceViewCallPip);
        remoteProxyRenderer.setTarget(isSwappedFeeds ? vGLSurfaceViewCallPip : vGLSurfaceViewCallFull);
        vGLSurfaceViewCallFull.setMirror(isSwappedFeeds);
        vGLSurfaceViewCallPip.setMirror(!isSwappedFeeds);
    }

    @Override
    public void socketConnect(boolean connected) {
        if (connected) {
            // The caller always starts as initiator from userCode to peer. The callee starts from
            // peer to userCode as non-initiator, and only if the user already pressed pick-up;
            // otherwise the pick-up click starts it.
            if (this.operation == 0) {//主叫
                Log.e("----------", "往外打");
                this.transactionToCalling(this.userCode, this.peer, true);
            } else if (this.operation == 1) {//被叫
                Log.e("----------", "接听电话哟");
                if (isAccepted) {
                    this.transactionToCalling(this.peer, this.userCode, false);
                }
            }
        }
    }

    @Override
    public void socketMsgListener(String msg) {
        // Matches exact action strings; any other message is ignored.
        switch (msg) {
            case "com.velvetra.demo.SOCKET_VIDEO_OFF":
                imgVideoControl.setImageResource(R.mipmap.icon_one2one_video_on);
                tvVideoControl.setText("转视频通话");
                // The remote side's video switch is applied to the buttons and panels the same way
                // as the local toggle in videoControl, but without calling the presenter.
                showTalkingView(false);
                haveVideoStream = false;
                break;
            case "com.velvetra.demo.SOCKET_VIDEO_ON":
                imgVideoControl.setImageResource(R.mipmap.icon_one2one_video_off);
                tvVideoControl.setText("转语音通话");
                showTalkingView(true);
                haveVideoStream = true;
                break;
            case "com.velvetra.demo.SOCKET_RECONNECT":
                ToastUtil.showShortToast(this, "网络状态差");
                break;
            case "com.velvetra.demo.SOCKET_NET_FLUCTUATION":
                ToastUtil.showShortToast(this, "网络波动,连接中...");
                break;
            case "com.velvetra.demo.SOCKET_CLOSED":
                ToastUtil.showShortToast(this, "网络异常,通话中断");
                break;
            case "com.velvetra.demo.SERVER_AUTH_FAILED":
                ToastUtil.showShortToast(this, "当前服务未授权，请联系研发中心");
                break;
        }
    }

    @Override
    public void disconnect(boolean flag) {
        // The local feed is detached before both surfaces and the EGL context are released.
        // Setting the field to null stops a second release. The activity finishes whatever the
        // flag is.
        localProxyRenderer.setTarget(null);
        if (vGLSurfaceViewCallFull != null) {
            vGLSurfaceViewCallFull.release();
            vGLSurfaceViewCallFull = null;
            vGLSurfaceViewCallPip.release();
            rootEglBase.release();
        }
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called only after initPeerConfig in transactionToCalling, so the presenter has its peer
     * settings before the call starts.
     */
    public void startCall() {
        presenter.startCall();
    }

    /**
     * If any permission is missing, the whole camera and microphone set is requested again, not
     * only the missing ones; init then runs from onRequestPermissionsResult.
     */
    public void checkPermissionAndInit() {
        //收集所有未被允许的权限
        mPermissionList.clear();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }

        if (mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        } else {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A single denied entry is enough to show the dialog; init runs only when no denial is
        // found.
        boolean hasPermissionDismiss = false;
        if (mRequestCode == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                    break;
                }
            }
        }

        if (hasPermissionDismiss) {
            showExceptionDialog();
        } else {
            //全部权限通过，可以进行下一步操作。。。
            init();
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must either leave the call or
     * go to settings.
     */
    private void showExceptionDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("提示")
                .setMessage("该通话需要赋予相机和录音的权限，请到“设置”>“应用”>“权限”中配置权限。")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Cancelling sends this local broadcast and closes the screen without
                        // going through stopCalling.
                        Intent intent = new Intent("com.velvetra.demo.ONE2ONE_PERMISSION_NOT_GRANTED");
                        One2OneActivity.this.localBroadcastManager.sendBroadcast(intent);
                        One2OneActivity.this.finish();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        One2OneActivity.this.startAppSettings();
                        // After settings, onStart rechecks the permissions and init runs if they
                        // were granted there.
                        One2OneActivity.this.isToSettings = true;
                    }
                })
                .show();

    }

    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @NonNull
    @Override
    public One2OnePresenter createPresenter() {
        // The presenter is taken from One2OnePresenter.getInstance with the application object
        // rather than with this activity.
        return One2OnePresenter.getInstance(BaseApplication.getInstance());
    }

    @Override
    public void onBackPressed() {
        //禁用返回键
    }

    @Override
    public VideoCapturer createVideoCapturer() {
        final VideoCapturer videoCapturer;
        // With Camera2 in use, texture capture is required and null is returned without it;
        // Camera1 is told whether to capture to texture. Null means no usable camera.
        if (this.useCamera2()) {
            if (!this.captureToTexture()) {
                return null;
            }

            videoCapturer = this.createCameraCapturer(new Camera2Enumerator(this));
        } else {
            videoCapturer = this.createCameraCapturer(new Camera1Enumerator(this.captureToTexture()));
        }

        if (videoCapturer == null) {
            return null;
        }

        return videoCapturer;
    }

    @Override
    public EglBase.Context getEglBaseContext() {
        return rootEglBase.getEglBaseContext();
    }

    @Override
    public VideoRenderer.Callbacks getLocalProxyRenderer() {
        return localProxyRenderer;
    }

    @Override
    public VideoRenderer.Callbacks getRemoteProxyRenderer() {
        return remoteProxyRenderer;
    }

    @Override
    public void transactionToCalling(String from, String to, boolean initiator) {
        presenter.initPeerConfig(from, to, initiator, true);
        startCall();
    }

    @Override
    public void incomingCalling(String fromPeer) {
        // Ringing starts before the buttons are wired and the ring-in panel is shown.
        RingAudioManager.startRing(true);
        this.registerRingHangOffClick(fromPeer);
        this.registerRingPickUpClick(fromPeer);
        this.showRingingInView();
    }

    @Override
    public void stopCalling() {
        // Each hang-up path ends here: status 0, the panel hidden, the timer stopped, and the
        // presenter told to disconnect.
        CallStatusUtil.setCallStatus(0);
        this.rlCalling.setVisibility(View.GONE);
        chronometerTimer.stop();
        presenter.disconnect(true);
    }

    @Override
    public void startCallIng() {
        CallStatusUtil.setCallStatus(2);
        // The chronometer base is the talk start time, which getCallingDuration measures from.
        this.chronometerTimer.setBase(SystemClock.elapsedRealtime());
        chronometerTimer.start();
        this.showTalkingView(true);
    }

    @Override
    public long getCallingDuration() {
        // Elapsed time since the talk started. For example, a base of 100000 ms and a current
        // elapsedRealtime of 165000 ms give 65000 ms.
        callingDuration = SystemClock.elapsedRealtime() - this.chronometerTimer.getBase();
        return callingDuration;
    }

    private boolean useCamera2() {
        // Camera2 is used only if the device supports it and the presenter's default config asks
        // for it.
        return Camera2Enumerator.isSupported(this) && presenter.getDefaultConfig().isUseCamera2();
    }

    private boolean captureToTexture() {
        return presenter.getDefaultConfig().isCaptureToTexture();
    }

    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        // Two passes over the device list: front-facing cameras first, then any other. A device
        // whose capturer cannot be created is skipped.
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                final CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            // Runs only when no front camera yielded a capturer.
            if (!enumerator.isFrontFacing(deviceName)) {
                final CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Reached when the list is empty or every capturer creation failed; createVideoCapturer
        // passes this null on.
        return null;
    }

    protected void callingHangUpClick() {
        // The caller hanging up before an answer tells the presenter to cancel the call to the
        // peer, then tears down locally.
        presenter.cancelCall(this.peer);
        this.stopCalling();
    }

    protected void registerRingHangOffClick(final String fromPeer) {
        imgRingHangOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callee declining tells the presenter to reject the caller, then tears down
                // locally.
                presenter.rejectCall(fromPeer);
                One2OneActivity.this.stopCalling();
            }
        });
    }

    protected void registerRingPickUpClick(final String fromPeer) {
        imgRingPickUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                One2OneActivity.this.showTalkingView(true);
                // If the socket is not connected yet, isAccepted is set instead, and socketConnect
                // starts the call with the same from/to order once the connection is up.
                if (presenter.socketIsConnected()) {
                    One2OneActivity.this.transactionToCalling(One2OneActivity.this.peer, One2OneActivity.this.userCode, false);
                } else {
                    isAccepted = true;
                }
            }
        });
    }

    protected void talkingHangUp() {
        presenter.stopCall(this.peer);
        this.stopCalling();
    }

    /*
     * state  true:视频通话 false：语音通话
     */
    public void showTalkingView(boolean state) {
        // true hides the caller/status panel and keeps the talking controls; false keeps the
        // status panel with "in call" text, hides the ring buttons and still shows the talking
        // controls, for voice-only mode.
        if (state) {
            rlCalling.setVisibility(View.VISIBLE);
            rlCallingView.setVisibility(View.GONE);
            rlTalkingView.setVisibility(View.VISIBLE);
        } else {
            rlCalling.setVisibility(View.VISIBLE);
            rlCallingView.setVisibility(View.VISIBLE);
            rlRingOutView.setVisibility(View.INVISIBLE);
            llRingInView.setVisibility(View.GONE);
            rlTalkingView.setVisibility(View.VISIBLE);
            tvStatusDescribe.setText("通话中...");
        }
    }

    /**
     * Outgoing state: status panel with the hang-up button, no answer buttons and no talking
     * controls.
     */
    public void showRingingOutView() {
        SoftKeyboardUtil.hideSoftKeyboard(this);
        this.rlCalling.setVisibility(View.VISIBLE);
        this.rlCallingView.setVisibility(View.VISIBLE);
        this.rlRingOutView.setVisibility(View.VISIBLE);
        this.llRingInView.setVisibility(View.GONE);
        this.rlTalkingView.setVisibility(View.GONE);
        this.tvStatusDescribe.setText("正在等待对方接受视频通话...");
    }

    public void showRingingInView() {
        SoftKeyboardUtil.hideSoftKeyboard(this);
        this.rlCalling.setVisibility(View.VISIBLE);
        this.rlCallingView.setVisibility(View.VISIBLE);
        this.rlRingOutView.setVisibility(View.GONE);
        this.llRingInView.setVisibility(View.VISIBLE);
        this.rlTalkingView.setVisibility(View.GONE);
        this.tvStatusDescribe.setText("邀请您进行通话...");
    }

    /**
     * Only forces landscape from portrait; it never switches back.
     */
    public void changeOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //如果是竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//切换成横屏
        }
    }

    public void videoControl() {
        // The button label and icon show the mode the next click switches to.
        if (haveVideoStream) {
            presenter.setVideoStream(false);
            imgVideoControl.setImageResource(R.mipmap.icon_one2one_video_on);
            tvVideoControl.setText("转视频通话");
            showTalkingView(false);
            haveVideoStream = false;
        } else {
            presenter.setVideoStream(true);
            imgVideoControl.setImageResource(R.mipmap.icon_one2one_video_off);
            tvVideoControl.setText("转语音通话");
            showTalkingView(true);
            haveVideoStream = true;
        }
    }

    /**
     * Drags the overlay surface within its parent, using raw screen coordinates and the last touch
     * position kept in the outer fields.
     */
    private class DragViewOnTouchListener implements View.OnTouchListener {
        private DragViewOnTouchListener() {
        }

        public boolean onTouch(View v, MotionEvent event) {
            // The parent's size is the drag bound, not the device screen.
            int screenWidth = (((ViewGroup) v.getParent()).getWidth());//获取父布局的宽度
            int screenHeight = ((ViewGroup) v.getParent()).getHeight();//获取父布局的高度
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each new touch clears the drag flags, so a plain tap returns false and lets
                    // the click swap feeds.
                    isDrag = false;
                    isDraged = false;
                    lastX = (int) event.getRawX();//获取触摸事件触摸位置的原始X坐标
                    lastY = (int) event.getRawY();//获取触摸事件触摸位置的原始Y坐标
                    break;
                case MotionEvent.ACTION_MOVE://获取手指移动的距离
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;
                    //更新拖拽状态
                    if (isDraged) {
                        isDrag = true;
                    } else {
                        // A move counts as a drag only after a nonzero delta; once dragged, isDrag
                        // stays true until the next touch down.
                        if (dx != 0 || dy != 0) {
                            isDraged = true;
                            isDrag = true;
                        } else {
                            isDraged = false;
                        }
                    }
                    // The view is shifted by the delta and then clamped to the parent. For
                    // example, a parent 720 wide with left 600, width 200 and dx 50 gives right
                    // 850, so right becomes 720 and left 520.
                    int left = v.getLeft() + dx;
                    int bottom = v.getBottom() + dy;
                    int right = v.getRight() + dx;
                    int top = v.getTop() + dy;
                    if (left < 0) {//不允许滑动出左边界
                        left = 0;
                        right = left + v.getWidth();
                    }
                    if (top < 0) {//不允许滑动出上边界
                        top = 0;
                        bottom = top + v.getHeight();
                    }
                    if (right > screenWidth) {//不允许滑动出右边界
                        right = screenWidth;
                        left = right - v.getWidth();
                    }
                    if (bottom > screenHeight) {//不允许滑动出下边界
                        bottom = screenHeight;
                        top = bottom - v.getHeight();
                    }
                    lastX = (int) event.getRawX();//获取触摸事件触摸位置的原始X坐标
                    lastY = (int) event.getRawY();//获取触摸事件触摸位置的原始Y坐标
                    // The last touch is saved before the move, so the next move event measures
                    // only its own delta.
                    v.layout(left, top, right, bottom);


                    // The overlay is given its own size and margins at the new spot, so a later
                    // layout pass keeps it where it was dragged instead of moving it back.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    layoutParams.height = v.getHeight();
                    layoutParams.width = v.getWidth();
                    layoutParams.leftMargin = left;
                    layoutParams.topMargin = top;

                    v.setLayoutParams(layoutParams);
                    break;
            }
            // ACTION_UP is not handled in the switch, so it returns the isDrag left by the moves;
            // true consumes the event and keeps the tap click from firing after a drag.
            return isDrag;
        }
    }

    /**
     * Last raw touch position in pixels, shared across events of one gesture by the drag listener.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * isDraged records that movement happened in this gesture; isDrag is the value onTouch
     * returns.
     */
    private boolean isDraged = false;//是否拖动过
    private boolean isDrag = false;//是否在拖动

}
