/*
 * Runs a group video call screen. It reads the room id, own id, invitees and call type from the
 * launching Intent, then asks for camera and microphone permission. Once permission is granted it
 * creates one EGL context and one tile per known participant, and only then asks the presenter to
 * connect. The GroupCallView callbacks join the room when the socket connects, add or remove tiles
 * by stream id, and switch each tile's audio icon and video visibility. Each tile is a
 * RelativeLayout holding a head image, an audio icon, an optional not-answered mask and a
 * SurfaceViewRenderer, stored in maps keyed by participant id, while the users list sets tile
 * order. refreshVideoViews places the tiles in a grid inside a square whose side is the screen
 * width.
 */
package com.velvetra.demo.groupcall;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.hannesdorfmann.mosby.mvp.MvpActivity;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.R;
import com.velvetra.demo.application.BaseApplication;
import com.velvetra.demo.groupcall.adapter.UserListAdapter;
import com.velvetra.demo.util.ToastUtil;
import com.velvetra.webrtcpeer.rtc_plugins.ProxyRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

public class GroupCallActivity extends MvpActivity<GroupCallView, GroupCallPresenter>
        implements GroupCallView {

    private static final String TAG = GroupCallActivity.class.getSimpleName() + "-----";
    //聊天页面的两种布局模式，切换方法未写
    public static final int GROUP_CALL_JOIN_IN = 0;
    /**
     * Values of the "operation" extra: JOIN_IN joins the room as soon as the socket connects,
     * INCOMING keeps the ring panel visible until the user picks up or declines.
     */
    public static final int GROUP_CALL_INCOMING = 1;
    //共用布局
    protected FrameLayout wr_video_view;
    protected LinearLayout llTalkingView;
    protected ImageView ivAudioControl;
    protected TextView tvAudioControl;
    protected ImageView ivVideoControl;
    protected TextView tvVideoControl;
    protected ImageView ivTalkingHangup;
    //来电局部布局控件
    protected RelativeLayout rlIncoming;
    protected ImageView ivOriginatorHead;
    protected TextView tvTargetName;
    protected ImageView ivRingHangOff;
    protected ImageView ivRingPickup;
    //呼叫局部布局控件
    private LinearLayout llInvitePeople;
    private RelativeLayout rlInviteTop;
    private ImageView ivInviteButton;
    private RelativeLayout rlUserList;
    private RecyclerView rvUserList;
    private UserListAdapter mAdapter;
    //邀请人员更新
    private boolean isInviting = false;
    /**
     * People picked while the invite list is open. It is created on the first pick, turned into
     * tiles when the list closes, and then cleared.
     */
    private List<UserBean> invitedPeople;
    //更新基础布局
    private int mScreenWidth;
    private Toast logToast;
    /**
     * Shared EGL context created in init. Every SurfaceViewRenderer is initialised with it, so it
     * must exist before any tile is built.
     */
    private EglBase rootEglBase;
    // 其他参数
    private int operation;
    private String[] invitedPerson;
    private String roomId;
    private String mId;
    /**
     * Per-participant views keyed by id. Only createInvitedView makes a mask, so maskViews lookups
     * are null-checked, while the other maps are filled together for every tile.
     */
    private Map<String, ImageView> maskViews = new HashMap<>();
    /**
     * Tile order: the index of an id here picks its grid cell in refreshVideoViews, and the size
     * of the list is the participant count used for layout and the nine-person limit.
     */
    private List<String> users = new ArrayList<>();
    private Map<String, RelativeLayout> relativeViews = new HashMap<>();
    private Map<String, ImageView> headViews = new HashMap<>();
    private Map<String, ImageView> headAudioViews = new HashMap<>();
    private Map<String, SurfaceViewRenderer> videoViews = new HashMap<>();
    private Map<String, ProxyRenderer> proxyRenderers = new HashMap<>();
    /**
     * Set when the user picks up before the socket is connected, so socketConnect can join the
     * room later.
     */
    private boolean isAccepted;

    //运行时权限部分
    private String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    private List<String> mPermissionList = new ArrayList<>();
    /**
     * Request code that lets onRequestPermissionsResult recognise its own permission request.
     */
    private final int mRequestCode = 100;
    private boolean isGranted;
    /**
     * Set when the user is sent to the system settings page and cleared on the next onStart.
     */
    private boolean isToSettings = false;
    //开关状态
    private boolean videoEnable = true;
    private boolean audioEnable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("op", getLocalClassName() + "activity onCreate");
        setContentView(R.layout.activity_group_call);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); //去除状态栏
        // getExtra must run before findView, because findView reads operation to hide the ring
        // panel for a join-in call.
        getExtra();
        findView();
        setListener();
        CallStatusUtil.setCallStatus(1); //通话状态：1-连接中 2-通话中 0-空闲
    }

    @Override
    protected void onStart() {
        if (isToSettings) isToSettings = false;
        // Runs on every start, including the return from the settings page, so a permission
        // granted there leads straight to init.
        checkPermissionAndInit();
        super.onStart();
    }

    /**
     * Guards init so the EGL context, tiles and server connection are created only once, even
     * though onStart and the permission callback can both reach init.
     */
    private boolean inited = false;
    protected void init() {
        if (inited) {
            return;
        }
        // Hardware volume keys then change the voice-call stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm != null) mScreenWidth = wm.getDefaultDisplay().getWidth();
        // The video area is square: its height equals the screen width, which matches getX and
        // getY, since they only use mScreenWidth.
        int mVideoHeight = mScreenWidth;
        wr_video_view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mVideoHeight));
        // Must come before initVideoViews, which initialises every renderer with this context.
        rootEglBase = EglBase.create();
        initVideoViews();
        // The server connection is requested only after the own and invited tiles exist.
        presenter.connectServer();
        inited = true;
    }

    public void findView() {
        wr_video_view = findViewById(R.id.wr_video_view);
        llTalkingView = findViewById(R.id.ll_talking_view);
        ivAudioControl = findViewById(R.id.iv_audio_control);
        tvAudioControl = findViewById(R.id.tv_audio_control);
        ivVideoControl = findViewById(R.id.iv_video_control);
        tvVideoControl = findViewById(R.id.tv_video_control);
        ivTalkingHangup = findViewById(R.id.iv_talking_hangup);
        rlIncoming = findViewById(R.id.rl_incoming);
        ivOriginatorHead = findViewById(R.id.iv_originator_head);
        tvTargetName = findViewById(R.id.tv_target_name);
        ivRingHangOff = findViewById(R.id.iv_ring_hang_off);
        ivRingPickup = findViewById(R.id.iv_ring_pickup);
        if (operation == GROUP_CALL_JOIN_IN) { //操作类型：0-加入通话 1-来电
            rlIncoming.setVisibility(View.GONE);
        }
        llInvitePeople = findViewById(R.id.ll_invite_people);
        rlInviteTop = findViewById(R.id.rl_invite_top);
        ivInviteButton = findViewById(R.id.iv_invite_button);
        rlUserList = findViewById(R.id.rl_user_list);
        rvUserList = findViewById(R.id.rv_user_list);
        // The invite list starts hidden, and the invite button toggles it.
        rlUserList.setVisibility(View.GONE);
    }

    protected void setListener() {
        //音频控制按钮
        ivAudioControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivAudioControlClick();
            }
        });

        //视频开关按钮
        ivVideoControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivVideoControlClick();
            }
        });

        //挂断按钮
        ivTalkingHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivTalkingHangupClick();
            }
        });

        //来电时挂断按钮
        ivRingHangOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining leaves the room and disconnects. Unlike ivTalkingHangupClick, it does
                // not set the call status here.
                presenter.leaveRoom();
                presenter.disconnect();
            }
        });

        //来电时接听按钮
        ivRingPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the socket is already connected the room is joined now. Otherwise isAccepted
                // makes socketConnect join once the connection comes up.
                rlIncoming.setVisibility(View.GONE);
                if (presenter.socketIsConnected()) {
                    btJoinClick();
                    return;
                }
                isAccepted = true;

            }
        });

        // Toggles the invite list. Opening is refused once nine users have tiles; otherwise it
        // builds a new adapter over a fixed ten-entry list. Closing turns every pending pick into
        // a not-answered tile, lays out the grid again and empties the picks.
        ivInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<UserBean> userBeans = new ArrayList<>();
                userBeans.add(new UserBean("A", "A"));
                userBeans.add(new UserBean("B", "B"));
                userBeans.add(new UserBean("C", "C"));
                userBeans.add(new UserBean("D", "D"));
                userBeans.add(new UserBean("E", "E"));
                userBeans.add(new UserBean("F", "F"));
                userBeans.add(new UserBean("G", "G"));
                userBeans.add(new UserBean("H", "H"));
                userBeans.add(new UserBean("I", "I"));
                userBeans.add(new UserBean("J", "J"));
                if (!isInviting) {
                    if (users.size() >= 9) {
                        ToastUtil.showShortToast(GroupCallActivity.this, "通话人数已达上限");
                        return;
                    }
                    rlUserList.setVisibility(View.VISIBLE);
                    mAdapter = new UserListAdapter(userBeans, GroupCallActivity.this);
                    rvUserList.setLayoutManager(new LinearLayoutManager(GroupCallActivity.this));
                    rvUserList.setAdapter(mAdapter);
                    rlInviteTop.setBackgroundColor(Color.parseColor("#333333"));
                    mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                            // Users who already have a tile are ignored. inRoom doubles as the
                            // selection flag: each tap flips the checkbox image and adds the entry
                            // to invitedPeople or removes it.
                            UserBean userBean = userBeans.get(position);
                            if (!users.contains(userBean.getId())) {
                                ImageView iv_checkbox = view.findViewById(R.id.iv_checkbox);
                                if (userBean.isInRoom()) {
                                    iv_checkbox.setImageResource(R.mipmap.icon_check_none);
                                    invitedPeople.remove(userBean);
                                    userBean.setInRoom(false);
                                } else {
                                    if (invitedPeople == null) {
                                        invitedPeople = new ArrayList<>();
                                    }
                                    // Tiles plus pending picks are capped at nine. For example,
                                    // with 6 users and 3 picks, a fourth pick is refused with a
                                    // toast.
                                    if (users.size() + invitedPeople.size() >= 9) {
                                        ToastUtil.showShortToast(GroupCallActivity.this, "通话人数上限为9人");
                                        return;
                                    }
                                    iv_checkbox.setImageResource(R.mipmap.icon_checked);
                                    invitedPeople.add(userBean);
                                    userBean.setInRoom(true);
                                }
                            }
                        }
                    });
                    isInviting = true;
                } else {
                    // The 00 alpha in this colour makes the header transparent again while the
                    // list is hidden.
                    rlInviteTop.setBackgroundColor(Color.parseColor("#00333333"));
                    rlUserList.setVisibility(View.GONE);
                    isInviting = false;
                    if (invitedPeople != null) {
                        for (UserBean u : invitedPeople) {
                            // createInvitedView skips ids that already have a tile, so picking
                            // someone who is already shown adds nothing.
                            createInvitedView(u.getId());
                        }
                        refreshVideoViews();
                        invitedPeople.clear();
                    }
                }
            }
        });

    }

    private void getExtra() {
        Intent intent = getIntent();
        invitedPerson = intent.getStringArrayExtra("invitedPerson");
        // operation falls back to GROUP_CALL_JOIN_IN when the extra is absent. The other extras
        // stay null if they are missing.
        operation = intent.getIntExtra("operation", GROUP_CALL_JOIN_IN);
        roomId = intent.getStringExtra("roomId");
        mId = intent.getStringExtra("mId");
    }

    @Override
    public void socketConnect(boolean isConnect) {
        // A join-in call joins as soon as the socket connects. An incoming call joins here only if
        // the pickup button has already set isAccepted.
        if (operation == GROUP_CALL_JOIN_IN) {
            btJoinClick();
        }
        if (isAccepted) btJoinClick();
    }

    @Override
    public void disconnect() {
        // Each proxy is detached before its renderer is released, so a proxy never keeps pointing
        // at a released view. The EGL context goes after the renderers that use it.
        if (proxyRenderers != null) {
            for (Map.Entry<String, ProxyRenderer> entry : proxyRenderers.entrySet()) {
                entry.getValue().setTarget(null);
            }
            proxyRenderers.clear();
        }
        if (videoViews != null) {
            for (Map.Entry<String, SurfaceViewRenderer> entry : videoViews.entrySet()) {
                entry.getValue().release();
            }
            videoViews.clear();
        }
        if (rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }
        // Tile order is cleared before finish closes the screen.
        if (users != null) users.clear();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //动态请求运行权限
    public void checkPermissionAndInit() {
        // The list is rebuilt on every check, so only permissions that are still missing count.
        mPermissionList.clear();
        for (String per : permissions) {
            if (ContextCompat.checkSelfPermission(this, per) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(per);
            }
        }
        if (mPermissionList.size() > 0) {
            // The whole permissions array is requested, not just the missing entries. The answer
            // arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        } else {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isDenied = false;
        // Any denied entry opens the settings dialog. A different request code or an empty result
        // falls through to init.
        if (mRequestCode == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    //	弹出对话框引导用户去设置
                    isDenied = true;
                    break;
                }
            }
        }
        if (isDenied) {
            showExceptionDialog();
        } else {
            init();
        }
    }

    private void showExceptionDialog() {
        // The dialog cannot be dismissed. Cancel sets the call status to idle and finishes. OK
        // opens the app settings, and onStart checks the permissions again on return.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("提示")
                .setMessage("该通话需要赋予相机和录音的权限，请到“设置”>“应用”>“权限”中配置权限。")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ToastUtil.showShortToast(GroupCallActivity.this, "通话结束");
                        CallStatusUtil.setCallStatus(0);
                        GroupCallActivity.this.finish();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        startAppSettings();
                        isToSettings = true;
                    }
                });
        builder.show();
    }

    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI makes the settings screen open this app's own detail page.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @NonNull
    @Override
    public GroupCallPresenter createPresenter() {
        return GroupCallPresenter.getInstance(BaseApplication.getInstance());
    }

    //禁用返回键
    @Override
    public void onBackPressed() {
    }

    @Override
    public void socketMsgListener(String msg) {
        Log.d(TAG, msg);
        // The previous toast is cancelled so that each new message replaces it on screen.
        if (logToast != null) {
            logToast.cancel();
        }
        logToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        logToast.show();
    }

    /**
     * Implementation of GroupCallView below here
     */
    //创建视频采集器并绑定
    @Override
    public VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
        // When Camera2 is used, a capturer is made only if capture-to-texture is enabled. Camera1
        // receives that flag directly. A null return means no camera could be opened.
        if (useCamera2()) {
            if (!captureToTexture()) {
                return null;
            }
            videoCapturer = createCameraCapturer(new Camera2Enumerator(this));

        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
        }
        if (videoCapturer == null) {
            return null;
        }
        return videoCapturer;
    }

    /**
     * Valid only after init has created rootEglBase and before disconnect releases it.
     */
    @Override
    public EglBase.Context getEglBaseContext() {
        return rootEglBase.getEglBaseContext();
    }

    //根据视频流id返回渲染器代理
    @Override
    public VideoRenderer.Callbacks getProxyRendererById(String id) {
        // Returns null for an id that has no tile.
        return proxyRenderers.get(id);
    }

    //判断设备是否支持camera2与配置是否启用useCamera2选项
    private boolean useCamera2() {
        // Camera2 is used only when the device supports it and the presenter's default config also
        // enables it.
        return Camera2Enumerator.isSupported(this)
                && presenter.getDefaultConfig().isUseCamera2();
    }

    private boolean captureToTexture() {
        return presenter.getDefaultConfig().isCaptureToTexture();
    }

    //创建前置摄像头，带实例化VideoCapturer
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        // Front-facing cameras are tried first, then the others. A device whose capturer comes
        // back null is skipped, and null is returned if every device fails.
        final String[] deviceNames = enumerator.getDeviceNames();
        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                final CameraVideoCapturer videoCapture = enumerator.createCapturer(deviceName, null);
                if (videoCapture != null) {
                    return videoCapture;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                final CameraVideoCapturer videoCapture = enumerator.createCapturer(deviceName, null);
                if (videoCapture != null) {
                    return videoCapture;
                }
            }
        }

        return null;
    }

    public void btJoinClick() {
        // Status 2 marks the call active before the join request is sent, and the talking controls
        // are then shown.
        CallStatusUtil.setCallStatus(2);
        presenter.joinRoom(mId, roomId);
        llTalkingView.setVisibility(View.VISIBLE);
    }

    public void ivTalkingHangupClick() {
        // Ends the call through the presenter, then sets the status to idle so other code sees no
        // active call.
        presenter.leaveRoom();
        presenter.disconnect();
        CallStatusUtil.setCallStatus(0);
    }

    public void ivAudioControlClick() {
        // The flag and the icon flip together: while audio is off the icon_audio_on image is
        // shown, and while it is on the icon_audio_off image is shown.
        if (audioEnable) {
            presenter.setAudioEnable(false);
            ivAudioControl.setImageResource(R.mipmap.icon_audio_on);
            audioEnable = false;
        } else {
            presenter.setAudioEnable(true);
            ivAudioControl.setImageResource(R.mipmap.icon_audio_off);
            audioEnable = true;
        }

    }

    public void ivVideoControlClick() {
        // Same toggle pattern as audio: the presenter call, the icon and videoEnable always change
        // in the same branch.
        if (videoEnable) {
            presenter.setVideoEnable(false);
            ivVideoControl.setImageResource(R.mipmap.icon_group_video_on);
            videoEnable = false;
        } else {
            presenter.setVideoEnable(true);
            ivVideoControl.setImageResource(R.mipmap.icon_group_video_off);
            videoEnable = true;
        }
    }

    //添加视频显示框并开始连接的方法
    @Override
    public void addViewAndStartCall(String id, boolean videoEnable, boolean audioEnable) {
        Log.e("------------", "来创view：" + id);
        // An existing tile, such as one from createInvitedView, is reused: its mask is hidden, the
        // audio icon is shown with the state from the flags, and the video is shown or hidden.
        if (relativeViews.get(id) != null) {
            if (maskViews.get(id) != null) maskViews.get(id).setVisibility(View.GONE);
            headAudioViews.get(id).setVisibility(View.VISIBLE);
            if (audioEnable) {
                headAudioViews.get(id).setImageResource(R.mipmap.icon_head_audio_on);
            } else {
                headAudioViews.get(id).setImageResource(R.mipmap.icon_head_audio_off);
            }
            if (videoEnable) {
                videoViews.get(id).setVisibility(View.VISIBLE);
            } else {
                videoViews.get(id).setVisibility(View.INVISIBLE);
            }
            presenter.startCall(id);
            return;
        }
        // A new tile stacks the head, then the audio icon, then the video on top. No mask is
        // added, so these tiles never show the not-answered image.
        RelativeLayout relativeLayout = new RelativeLayout(this);
        ImageView head = new ImageView(this);
        ImageView audioView = new ImageView(this);
        if (audioEnable) {
            audioView.setImageResource(R.mipmap.icon_head_audio_on);
        } else {
            audioView.setImageResource(R.mipmap.icon_head_audio_off);
        }
        //Create VideoRenderer to render received StreamId Path
        SurfaceViewRenderer videoView = new SurfaceViewRenderer(this);
        // Needs rootEglBase from init, so this path only works between init and disconnect.
        videoView.init(rootEglBase.getEglBaseContext(), null);
        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        videoView.setMirror(true);
        if (videoEnable) {
            videoView.setVisibility(View.VISIBLE);
        } else {
            videoView.setVisibility(View.INVISIBLE);
        }
        relativeLayout.addView(head);
        relativeLayout.addView(audioView);
        relativeLayout.addView(videoView);
        // getProxyRendererById hands out this proxy rather than the view, so the view can be
        // detached from it before release.
        ProxyRenderer localProxyRenderer = new ProxyRenderer();
        localProxyRenderer.setTarget(videoView);
        relativeViews.put(id, relativeLayout);
        headViews.put(id, head);
        headAudioViews.put(id, audioView);
        videoViews.put(id, videoView);
        proxyRenderers.put(id, localProxyRenderer);
        // Appending gives the new tile the last grid slot, and refreshVideoViews then moves every
        // tile for the new count.
        users.add(id);
        wr_video_view.addView(relativeLayout);
        refreshVideoViews();
        head.setImageResource(R.mipmap.icon_head_rect);
        Log.e("------------", "创完了回去：" + id);
        // The call for this id starts only after its renderer and proxy are registered.
        presenter.startCall(id);
    }

    //删除通话中的展示视图
    @Override
    public void removeView(String id) {
        // The proxy is detached before the renderer is released. The id is then dropped from the
        // maps and from users, so the remaining tiles close up when the grid is laid out again.
        ProxyRenderer proxyRenderer = proxyRenderers.get(id);
        SurfaceViewRenderer videoView = videoViews.get(id);
        ImageView head = headViews.get(id);
        RelativeLayout relativeLayout = relativeViews.get(id);
        ImageView audioView = headAudioViews.get(id);
        ImageView mask = maskViews.get(id);
        if (proxyRenderer != null) proxyRenderer.setTarget(null);
        if (videoView != null) videoView.release();
        proxyRenderers.remove(id);
        videoViews.remove(id);
        users.remove(id);
        headViews.remove(id);
        relativeViews.remove(id);
        headAudioViews.remove(id);
        relativeLayout.removeView(audioView);
        relativeLayout.removeView(head);
        relativeLayout.removeView(videoView);
        if (mask != null) relativeLayout.removeView(mask);
        wr_video_view.removeView(relativeLayout);
        refreshVideoViews();
    }

    @Override
    public void refreshViews() {
        refreshVideoViews();
    }

    @Override
    public String getSessionKey() {
        // The room id also serves as the session key.
        return roomId;
    }

    //布局更新
    public void refreshVideoViews() {
        // All tiles share one square side from getWidth, and the index in users picks the cell
        // through getX and getY, applied as margins inside the FrameLayout. Example, width 1080
        // with 3 users: side 540, tiles at (0,0), (540,0) and (270,540).
        int count = users.size();
        int height = getWidth(count);
        int width = getWidth(count);
        for (int i = 0; i < users.size(); i++) {
            String id = users.get(i);
            RelativeLayout relativeLayout = relativeViews.get(id);
            ImageView head = headViews.get(id);
            SurfaceViewRenderer videoView = videoViews.get(id);
            ImageView audioView = headAudioViews.get(id);
            ImageView mask = maskViews.get(id);
            // An incomplete tile is skipped but keeps its index, so the cells of the following
            // tiles do not shift.
            if (relativeLayout == null || head == null || videoView == null) {
                continue;
            }
            FrameLayout.LayoutParams rr = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rr.height = height;
            rr.width = width;
            rr.leftMargin = getX(count, i);
            rr.topMargin = getY(count, i);
            relativeLayout.setLayoutParams(rr);
            // One params object makes the head, video and mask each fill the whole tile.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.height = height;
            lp.width = width;
            head.setLayoutParams(lp);
            videoView.setLayoutParams(lp);
            if (mask != null) mask.setLayoutParams(lp);
            // The audio icon is a tenth of the tile side, pinned bottom-right with a 20 px margin.
            // For a 540 tile that is 54 px.
            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp1.height = height / 10;
            lp1.width = width / 10;
            lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp1.rightMargin = 20;
            lp1.bottomMargin = 20;
            audioView.setLayoutParams(lp1);
        }
    }

    //创建自己及被邀请人的视图
    public void initVideoViews() {
        // The own tile is created first so it always takes index 0, the first grid cell.
        createInvitedView(mId);
        refreshVideoViews();
        createAllInvitedViews(new HashMap<String, String>());
        headViews.get(mId).setImageResource(R.mipmap.icon_head_rect);
    }

    @Override
    public void createAllInvitedViews(Map<String, String> pushnameSdpMap) {
        // Nothing happens without invitees. Otherwise each one gets a masked tile, the grid is
        // laid out once for the whole batch, and then the head images are set.
        if (invitedPerson == null || invitedPerson.length == 0) {
            return;
        }
        for (String p : invitedPerson) {
            createInvitedView(p);
        }
        refreshVideoViews();
        for (String p : invitedPerson) {
            headViews.get(p).setImageResource(R.mipmap.icon_head_rect);
        }
    }

    public void createInvitedView(String id) {
        // An id that already has a tile is skipped, so repeated invites or calls create no
        // duplicate tiles or map entries.
        if (relativeViews.get(id) != null) {
            return;
        }
        RelativeLayout relativeLayout = new RelativeLayout(this);
        ImageView head = new ImageView(this);
        ImageView audioView = new ImageView(this);
        audioView.setImageResource(R.mipmap.icon_head_audio_on);
        // The audio icon and the video start hidden, leaving the not-answered mask visible until
        // addViewAndStartCall reuses this tile.
        audioView.setVisibility(View.INVISIBLE);
        //Create VideoRenderer to render received StreamId Path
        SurfaceViewRenderer videoView = new SurfaceViewRenderer(this);
        videoView.init(rootEglBase.getEglBaseContext(), null);
        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        videoView.setMirror(true);
        videoView.setVisibility(View.INVISIBLE);
        ImageView maskView = new ImageView(this);
        maskView.setImageResource(R.mipmap.icon_not_answer);
        relativeLayout.addView(head);
        relativeLayout.addView(audioView);
        relativeLayout.addView(maskView);
        // The video is added after the mask, so once it is shown it covers the mask.
        relativeLayout.addView(videoView);
        ProxyRenderer localProxyRenderer = new ProxyRenderer();
        localProxyRenderer.setTarget(videoView);
        relativeViews.put(id, relativeLayout);
        headViews.put(id, head);
        headAudioViews.put(id, audioView);
        videoViews.put(id, videoView);
        proxyRenderers.put(id, localProxyRenderer);
        maskViews.put(id, maskView);
        users.add(id);
        // No layout happens here. Callers run refreshVideoViews after adding a batch.
        wr_video_view.addView(relativeLayout);
    }

    @Override
    public void numberOfParticipantsChanged(int numberOfParticipants) {

    }

    @Override
    public void audioOn(String targetID) {
        // Precondition: a tile exists for targetID. The same holds for audioOff, videoOn and
        // videoOff.
        headAudioViews.get(targetID).setImageResource(R.mipmap.icon_head_audio_on);
    }

    @Override
    public void audioOff(String targetID) {
        headAudioViews.get(targetID).setImageResource(R.mipmap.icon_head_audio_off);
    }

    @Override
    public void videoOn(String targetID) {
        // INVISIBLE rather than GONE keeps the tile's size, and the head image underneath shows
        // while the video is off.
        videoViews.get(targetID).setVisibility(View.VISIBLE);
    }

    @Override
    public void videoOff(String targetID) {
        videoViews.get(targetID).setVisibility(View.INVISIBLE);
    }

    /**
     * Two columns for up to four tiles, three columns above that. For example, width 1080 gives a
     * side of 540 or 360.
     */
    private int getWidth(int count) {
        if (count <= 4) {
            return mScreenWidth / 2;
        } else if (count <= 9) {
            return mScreenWidth / 3;
        }
        return mScreenWidth / 3;
    }

    /**
     * Full rows use i modulo the column count, and a short last row is centred. With 5 tiles at
     * width 1080, tiles 3 and 4 go to 180 and 540 and span 180 to 900. Tile 6 of 7 goes to 360,
     * and tiles 6 and 7 of 8 go to 180 and 540. More than nine tiles all get 0.
     */
    private int getX(int count, int i) {
        if (count <= 4) {
            if (count == 3 && i == 2) {
                return mScreenWidth / 4;
            } else {
                return i % 2 * mScreenWidth / 2;
            }
        } else if (count <= 9) {
            if (count == 5) {
                if (i == 3) {
                    return mScreenWidth / 6;
                } else if (i == 4) {
                    return mScreenWidth / 2;
                }
            }
            if (count == 7) {
                if (i == 6) {
                    return mScreenWidth / 3;
                }
            }
            if (count == 8) {
                if (i == 6) {
                    return mScreenWidth / 6;
                } else if (i == 7) {
                    return mScreenWidth / 2;
                }
            }
            return i % 3 * mScreenWidth / 3;
        }
        return 0;
    }

    /**
     * Centres the used rows vertically in the square. With 1 or 2 tiles the row starts at 1080/4 =
     * 270. With 5 or 6 tiles the two 360 rows start at 540 - 360 = 180 and at 540. With 7 to 9
     * tiles the rows start at 0, 360 and 720.
     */
    private int getY(int count, int i) {
        if (count < 3) {
            return mScreenWidth / 4;
        } else if (count < 5) {
            if (i < 2) {
                return 0;
            } else {
                return mScreenWidth / 2;
            }
        } else if (count < 7) {
            if (i < 3) {
                return mScreenWidth / 2 - mScreenWidth / 3;
            } else {
                return mScreenWidth / 2;
            }
        } else if (count < 10) {
            if (i < 3) {
                return 0;
            } else {
                if (i < 6) {
                    return mScreenWidth / 3;
                } else {
                    return mScreenWidth / 3 * 2;
                }
            }
        }
        return 0;
    }

    /**
     * Entry in the invite list. As an inner class, its constructor reads the activity's users list
     * and marks ids that already have a tile as inRoom. The item click listener then uses that
     * flag as the selection state.
     */
    public class UserBean {
        private String id;
        private String name;
        private boolean inRoom = false;

        private UserBean(String id, String userName) {
            this.id = id;
            this.name = userName;
            if (users.contains(id)) this.inRoom = true;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isInRoom() {
            return inRoom;
        }

        public void setInRoom(boolean inRoom) {
            this.inRoom = inRoom;
        }
    }

    //下方布局缩放参数集合
    private ObjectAnimator bottomUpAnimation;
    private ObjectAnimator bottomPullAnimation;
    private View rlBottomShare;
    private int rlTopShareHeight;
    /**
     * Builds two translationY animators for rlBottomShare: one moves it up by rlTopShareHeight
     * over 500 ms, the other moves it down by the same amount over 1000 ms. Both the view and the
     * height are read when the animators are built, so they must be set first.
     */
    private void initAnimation(){

        bottomUpAnimation = ObjectAnimator.ofFloat(rlBottomShare,
                "translationY", -rlTopShareHeight);
        bottomUpAnimation.setDuration(500);
        bottomUpAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        bottomPullAnimation = ObjectAnimator.ofFloat(rlBottomShare,
                "translationY",rlTopShareHeight);
        bottomPullAnimation.setDuration(1000);
        bottomPullAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

    }
}
