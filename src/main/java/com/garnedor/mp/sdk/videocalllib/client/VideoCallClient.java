/*
 * Starts, accepts, refuses and ends one-to-one and group video calls. The entry points navigate to
 * ARouter activity routes and post server requests through MPHttpClient. A shared call status from
 * CallStatusUtil gates every entry point, with 0 treated as idle; starting or accepting a call
 * sets it to 1. The singleton records the current one-to-one and group session keys so other
 * modules can compare them with incoming signals. Disconnect and refresh calls hop onto the main
 * thread through MainThreadDisposable. initVideoCall must run first, because it registers the
 * local broadcast receiver. That receiver turns refusal and notice messages into IM sends and
 * turns status parameter lists into server requests.
 */
package com.garnedor.mp.sdk.videocalllib.client;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.garnedor.mp.sdk.core.bean.ChatMode;
import com.garnedor.mp.sdk.core.callback.HttpCallback;
import com.garnedor.mp.sdk.core.callback.ResultCallback;
import com.garnedor.mp.sdk.core.client.SDKInit;
import com.garnedor.mp.sdk.core.constant.SDKConst;
import com.garnedor.mp.sdk.core.net.MPHttpClient;
import com.garnedor.mp.sdk.core.net.model.Request;
import com.garnedor.mp.sdk.core.utils.BroadcastUtil;
import com.garnedor.mp.sdk.core.utils.DateUtil;
import com.garnedor.mp.sdk.core.utils.PublicTool;
import com.garnedor.mp.sdk.core.utils.log.LogUtil;
import com.garnedor.mp.sdk.im.bean.BaseMsgBean;
import com.garnedor.mp.sdk.im.bean.EventMsgBean;
import com.garnedor.mp.sdk.im.bean.IMsgBean;
import com.garnedor.mp.sdk.im.bean.NoticeMsgBean;
import com.garnedor.mp.sdk.im.bean.VideoCallMsgBean;
import com.garnedor.mp.sdk.im.client.IMClient;
import com.garnedor.mp.sdk.videocalllib.util.RingAudioManager;
import com.garnedor.mp.sdk.videocalllib.util.SoundPoolUtils;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.ServerConfig;
import com.velvetra.demo.application.BaseApplication;
import com.velvetra.demo.groupcall.GroupCallActivity;
import com.velvetra.demo.groupcall.GroupCallPresenter;
import com.velvetra.demo.one2one.One2OnePresenter;
import com.velvetra.demo.util.ToastUtil;

import io.reactivex.android.MainThreadDisposable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.provider.ProviderManager;

public class VideoCallClient {

    /**
     * Monitor used only while creating the singleton.
     */
    private static final Object LOCK = new Object();

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static VideoCallClient instance = null;

    /**
     * Session key of the current one-to-one call, written when dialing or ringing. It is read back
     * through VideoCallServiceImpl so callers can tell whether a hang-up signal belongs to this
     * call.
     */
    private String one2OneCallSessionKey;
    /**
     * Group key: getInstance stores the roomId here when a group call is initiated and the session
     * key once groupCallStart runs.
     */
    private String groupCallSessionKey;

    private VideoCallClient() {

    }

    /**
     * The outer null check skips the lock after creation. The inner check stops two threads that
     * both saw null from each building an instance.
     */
    public static VideoCallClient getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new VideoCallClient();
                }
            }
        }

        return instance;
    }

    /**
     * Prepares SoundPoolUtils with the SDK-wide context; initVideoCall does the same with the
     * application context.
     */
    public void init(int mPId) {
        SoundPoolUtils.init(SDKInit.getContext());
    }

    /**
     * Outgoing one-to-one call. A busy status only shows a short "call later" toast. Otherwise a
     * fresh GUID becomes the session key, is stored on the singleton and is passed to the call
     * activity with OPERATION 0, while ringing uses 1.
     */
    public static void one2OneVideoCall(final String peerId, final String peerName, final boolean videoCallEnabled) {
        if (CallStatusUtil.getCallStatus() != 0) {
            ToastUtil.showShortToast(SDKInit.getContext(), "请稍后拨打");
            return;
        }

        // The status is marked busy before navigation, so a second tap or an incoming ring
        // arriving meanwhile is treated as busy.
        CallStatusUtil.setCallStatus(1);
        String sessionKey = PublicTool.generateGUID();
        getInstance().setOne2OneCallSessionKey(sessionKey);
        // FLAG_ACTIVITY_NEW_TASK is needed because navigation() without a context starts the
        // activity from a non-activity context.
        ARouter.getInstance()
                .build("/videocall/one2OneActivity")
                .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .withString("PEER", peerId)
                .withString("userCode", SDKInit.getUser().getUid())
                .withString("peerName", peerName)
                .withBoolean("videoCallEnabled", videoCallEnabled)
                .withString("sessionKey", sessionKey)
                .withInt("OPERATION", 0)
                .navigation();
    }

    /**
     * Incoming one-to-one ring. When idle, it opens the same activity as dialing but reuses the
     * caller's session key with OPERATION 1. When busy, it tells One2OnePresenter to answer busy
     * and records a refusal message for the caller instead.
     */
    public static void one2OneVideoRing(String sessionKey, String peerId, String peerName, boolean videoCallEnabled) {
        if (CallStatusUtil.getCallStatus() == 0) {
            CallStatusUtil.setCallStatus(1);
            getInstance().setOne2OneCallSessionKey(sessionKey);
            ARouter.getInstance()
                    .build("/videocall/one2OneActivity")
                    .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .withString("PEER", peerId)
                    .withString("userCode", SDKInit.getUser().getUid())
                    .withString("peerName", peerName)
                    .withBoolean("videoCallEnabled", videoCallEnabled)
                    .withString("sessionKey", sessionKey)
                    .withInt("OPERATION", 1)
                    .navigation();
        } else {
            One2OnePresenter.getInstance(SDKInit.getApplication()).busyCall(peerId);
            // The refusal record uses the caller's session key. The local user is sender and
            // inputer, and the caller is receiver. The body is a bracketed video-call or
            // voice-call label depending on videoCallEnabled.
            VideoCallMsgBean videoCallMsgBean = new VideoCallMsgBean();
            videoCallMsgBean.setVideoStatus(VideoCallMsgBean.VideoStatus.VIDEOSTATUS_REFUSE);
            if (videoCallEnabled) {
                videoCallMsgBean.setVideoType(VideoCallMsgBean.VideoType.VIDEOTYPE_VIDEO);
                videoCallMsgBean.setBody("[视频通话]");
            } else {
                videoCallMsgBean.setVideoType(VideoCallMsgBean.VideoType.VIDEOTYPE_AUDIO);
                videoCallMsgBean.setBody("[语音通话]");
            }
            videoCallMsgBean.setKey(sessionKey);
            videoCallMsgBean.setInputer(SDKInit.getUser().getUid());
            videoCallMsgBean.setMsgTime(DateUtil.getCurrentTime());
            videoCallMsgBean.setReceiverCode(peerId);
            videoCallMsgBean.setSenderCode(SDKInit.getUser().getUid());
            videoCallMsgBean.setSenderName(SDKInit.getUser().getName());
            videoCallMsgBean.setReceiverName(peerName);
            videoCallMsgBean.setResource(SDKConst.ORIGIN);
            videoCallMsgBean.setMsgType(BaseMsgBean.MsgType.VIDEOCALL);
            videoCallMsgBean.setStatus(BaseMsgBean.Status.RECEIVEING);
            videoCallMsgBean.setMode(ChatMode.CHAT);
            videoCallMsgBean.setMsgID(PublicTool.generateGUID());
            // Marked as already read, with RECEIVEING status, so the record does not surface as an
            // unread incoming message.
            videoCallMsgBean.setRead(BaseMsgBean.Read.ISREAD);
            videoCallMsgBean.setCompName(SDKInit.getUser().getCompName());
            videoCallMsgBean.setCompID(SDKInit.getUser().getCompId());

            // Handled by videoReceiver's VIDEO_MESSAGE_BROADCAST branch, which passes the bean to
            // setMsg; nothing receives it unless registerVideoBroadCastReceiver has run.
            Intent intent = new Intent("VIDEO_MESSAGE_BROADCAST");
            intent.putExtra("VIDEO_MESSAGE_BEAN", videoCallMsgBean);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(SDKInit.getContext());
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Ends the one-to-one call only when the client is not idle and the given key equals the
     * current one. For example, current "A" with incoming "B" does nothing, and a null current key
     * never matches.
     */
    public static void one2OneVideoDisconnect(final String currentSessionKey, final String sessionKey) {
        if (CallStatusUtil.getCallStatus() != 0) {
            // MainThreadDisposable.dispose runs onDispose immediately on the main thread and
            // otherwise posts it there, so presenter and ring calls always happen on the UI
            // thread.
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    if (currentSessionKey != null && currentSessionKey.equals(sessionKey)) {
                        RingAudioManager.stopRing();
                        One2OnePresenter.getInstance(SDKInit.getApplication()).disconnect(false);
                    }
                }
            }.dispose();
        }
    }

    /**
     * Starts a group call by opening the invite screen. The member list is seeded with the local
     * user's id, and the roomId becomes the group session key. A busy status gets the same toast
     * as one-to-one dialing.
     */
    public static void groupCallInitiate(String roomId, String roomName, int maxCount) {
        if (CallStatusUtil.getCallStatus() != 0) {
            ToastUtil.showShortToast(SDKInit.getContext(), "请稍后拨打");
            return;
        }
        ArrayList<String> joinedPeople = new ArrayList<>();
        joinedPeople.add(SDKInit.getUser().getUid());
        getInstance().setGroupCallSessionKey(roomId);
        ARouter.getInstance()
                .build("/videocall/groupCallInvitePeopleActivity")
                .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .withStringArrayList("invitedPeople", joinedPeople)
                .withInt("operation", GroupCallActivity.GROUP_CALL_JOIN_IN)
                .withString("roomId", roomId)
                .withString("mId", SDKInit.getUser().getUid())
                .withString("roomName", roomName)
                .withString("title", "发起群通话")
                .withInt("maxCount", maxCount)
                .navigation();
    }

    /**
     * Incoming group invitation. If busy with the same session, it is ignored as already joined.
     * If busy with another session, a refusal is sent. If idle, the room members are fetched and
     * the call screen opens only when the local user is among them.
     */
    public static void groupCallBeInitiated(final String currentSessionKey, final String sessionKey,
                                            final String roomId, final String roomName,
                                            final String initiatorId, final String initiatorName, int maxCount) {
        if (CallStatusUtil.getCallStatus() != 0) {
            if (currentSessionKey != null && currentSessionKey.equals(sessionKey)) {
                return;
            }
            // The list is sent unchanged as request parameters through videoReceiver's
            // VIDEO_NOTIFY_BROADCAST branch, so its order is positional: session key, refusal
            // status, "1", own uid, origin.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BaseApplication.getInstance());
            List<String> paramsList = new ArrayList<>();
            paramsList.add(sessionKey);
            paramsList.add("VIDEOS_REFUSE");
            paramsList.add(1 + "");
            paramsList.add(SDKInit.getUser().getUid());
            paramsList.add(SDKConst.ORIGIN);
            Intent intent = new Intent("VIDEO_NOTIFY_BROADCAST");
            intent.putExtra("VIDEO_GROUP_PARAMS", (Serializable) paramsList);
            localBroadcastManager.sendBroadcast(intent);
            return;
        }

        // The status is set before the asynchronous fetch, so further invitations arriving while
        // the request runs are refused.
        CallStatusUtil.setCallStatus(1);
        getRoomMember(sessionKey, new ResultCallback<HashMap<String, String>>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(HashMap<String, String> invitedPeople) {
                // Members are matched by map key (user id), not by name; the first match starts
                // the call as GROUP_CALL_INCOMING.
                boolean isInRoom = false;
                for (Map.Entry<String, String> entry : invitedPeople.entrySet()) {
                    String key = entry.getKey();
                    if (SDKInit.getUser().getUid().equals(key)) {
                        groupCallStart(sessionKey, invitedPeople, roomId,
                                roomName, initiatorId, initiatorName, GroupCallActivity.GROUP_CALL_INCOMING);
                        isInRoom = true;
                        break;
                    }
                }
                // Without this reset, an invitation for a room the user is not in would leave the
                // client stuck busy; onError resets for the same reason.
                if (!isInRoom) {
                    CallStatusUtil.setCallStatus(0);
                }
            }

            @Override
            public void onError(Exception e) {
                CallStatusUtil.setCallStatus(0);
            }
        });
    }

    /**
     * Opens the group call activity and stores the session key. It sets the status to 1 again, so
     * it also works when called directly rather than through groupCallBeInitiated.
     */
    public static void groupCallStart(String sessionKey, HashMap<String, String> invitedPeople, String roomId,
                                      String roomName, String initiatorId, String initiatorName, int operation) {
        CallStatusUtil.setCallStatus(1);
        getInstance().setGroupCallSessionKey(sessionKey);
        ARouter.getInstance()
                .build("/videocall/groupCallActivity")
                .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .withString("sessionKey", sessionKey)
                .withSerializable("invitedPeople", invitedPeople)
                .withSerializable("invitedPerson", invitedPeople.keySet().toArray(new String[0]))
                .withInt("operation", operation)
                .withString("roomId", roomId)
                .withString("roomName", roomName)
                .withString("mId", SDKInit.getUser().getUid())
                .withString("initiatorId", initiatorId)
                .withString("initiatorName", initiatorName)
                .navigation();
    }

    /**
     * Redraws the group call views only while a call is active, on the main thread.
     */
    public static void groupCallRefreshParticipant() {
        if (CallStatusUtil.getCallStatus() != 0) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    GroupCallPresenter.getInstance(SDKInit.getApplication()).refreshViews();
                }
            }.dispose();
        }
    }

    /**
     * Fetches the members of a group session by posting its key. Each result row's "userId" and
     * "userName" become one map entry. A repeated userId keeps the last name, and a row without
     * userId adds a null key.
     */
    public static void getRoomMember(String sessionKey, final ResultCallback<HashMap<String, String>> callback) {
        Request request = new Request(SDKInit.getContext());
        request.setBusinessID("J_L_0012");
        List<String> params = new ArrayList<>();
        params.add(sessionKey);
        request.setParams(params);

        MPHttpClient.getInstance().post(request, new HttpCallback<List<Map<String, String>>>() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onSuccess(List<Map<String, String>> result) {
                HashMap<String, String> invitedPeople = new HashMap<>();
                // A null result list or any exception thrown by callback.onSuccess itself lands
                // here, so the caller can receive onError after its onSuccess has started.
                try {
                    for (Map<String, String> item : result) {
                        invitedPeople.put(item.get("userId"), item.get("userName"));
                    }
                    callback.onSuccess(invitedPeople);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Ends only the group call matching sessionKey; GroupCallPresenter decides whether it is the
     * active one.
     */
    public static void groupCallDisconnect(final String sessionKey) {
        if (CallStatusUtil.getCallStatus() != 0) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    GroupCallPresenter.getInstance(SDKInit.getApplication()).disconnectBySessionKey(sessionKey);
                }
            }.dispose();
        }
    }

    /**
     * Ends whatever call is active. It stops the ring and disconnects both the one-to-one and the
     * group presenter without checking which one is in use.
     */
    public static void videoCallDisconnect() {
        if (CallStatusUtil.getCallStatus() != 0) {
            new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    RingAudioManager.stopRing();
                    One2OnePresenter.getInstance(SDKInit.getApplication()).disconnect(false);
                    GroupCallPresenter.getInstance(SDKInit.getApplication()).disconnect();
                }
            }.dispose();
        }
    }

    /**
     * Setup to call once at startup. It registers the broadcast receiver and the Smack extension
     * provider, loads call sounds and stores the signalling, STUN and TURN server settings.
     */
    public void initVideoCall(Application application, String serverUrl, String stunServer, String turnConfig) {
        registerVideoBroadCastReceiver(application);
        SoundPoolUtils.init(application.getApplicationContext());
        //视频通话
        ServerConfig.initServer(serverUrl, stunServer, turnConfig);

    }

    /**
     * 视频通话相关的广播监听
     */
    public void registerVideoBroadCastReceiver(Application application) {
        // The receiver is registered only when BroadcastUtil does not already see the notice
        // action, so repeated calls do not stack duplicate receivers for all four actions.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(application);
        if (!BroadcastUtil.isRegister(localBroadcastManager, "VIDEO_NOTICE_BROADCAST")) {

            IntentFilter videoIntentFilter = new IntentFilter();
            videoIntentFilter.addAction("VIDEO_NOTICE_BROADCAST");

            videoIntentFilter.addAction("VIDEO_MESSAGE_BROADCAST");
            videoIntentFilter.addAction("VIDEO_START_END_BROADCAST");
            videoIntentFilter.addAction("VIDEO_NOTIFY_BROADCAST");
            localBroadcastManager.registerReceiver(videoReceiver, videoIntentFilter);
        }
        // Lets Smack parse incoming mpSecretKey elements into MpExtension; providers are keyed by
        // element name and namespace, so repeated calls replace the earlier entry.
        ProviderManager.addExtensionProvider(MpExtension.NAME, MpExtension.NAME_SPACE, new MpExtensionProvider());
    }

    /**
     * 视频通话广播
     */
    public BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        // Dispatches by action. Message and notice beans go to setMsg, and start/end and notify
        // parameter lists go to netVideoStatus under different business IDs. Extras that are
        // missing or of the wrong type are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            switch (intent.getAction()) {
                case "VIDEO_MESSAGE_BROADCAST":
                    Parcelable parcelable = intent.getParcelableExtra("VIDEO_MESSAGE_BEAN");
                    if (parcelable != null && parcelable instanceof VideoCallMsgBean) {
                        VideoCallMsgBean videoCallMsgBean = (VideoCallMsgBean) parcelable;
                        setMsg(videoCallMsgBean);
                    }
                    break;
                case "VIDEO_NOTICE_BROADCAST":
                    Parcelable parcelableNotice = intent.getParcelableExtra("VIDEO_NOTICE_BEAN");
                    if (parcelableNotice != null && parcelableNotice instanceof NoticeMsgBean) {
                        NoticeMsgBean noticeMsgBean = (NoticeMsgBean) parcelableNotice;
                        setMsg(noticeMsgBean);
                    }

                    break;
                case "VIDEO_START_END_BROADCAST":
                    Serializable serializable = intent.getSerializableExtra("VIDEO_GROUP_PARAMS");
                    if (serializable != null && serializable instanceof ArrayList) {
                        ArrayList<String> startOrEndParams = (ArrayList<String>) serializable;
                        netVideoStatus("J_L_0010", startOrEndParams);
                    }
                    break;
                case "VIDEO_NOTIFY_BROADCAST":
                    Serializable invitedParams = intent.getSerializableExtra("VIDEO_GROUP_PARAMS");
                    if (invitedParams != null && invitedParams instanceof ArrayList) {
                        ArrayList<String> notifyParams = (ArrayList<String>) invitedParams;
                        netVideoStatus("J_L_0011", notifyParams);
                    }
                    break;

            }
        }
    };

    /**
     * Sends call and notice records through the IM chat manager; only CHAT mode is handled. When
     * the send call returns true, the message is rebroadcast as "chatmessage" so chat screens can
     * add it. The send callbacks are empty, so later delivery failures are not reported.
     */
    private void setMsg(BaseMsgBean messageBean) {
        if (messageBean.getMode() == ChatMode.CHAT) {
            if (messageBean.getMsgType() == BaseMsgBean.MsgType.VIDEOCALL) {
                if (IMClient.chatManager().sendVideoCallMessage((VideoCallMsgBean) messageBean, new HttpCallback<IMsgBean>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(IMsgBean iMsgBean) {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                })) {
                    final Bundle bundle = new Bundle();
                    bundle.putParcelable("chatmessage", messageBean);
                    // update and video flags tell the chat screen receivers that this is a video
                    // call record to refresh, not a new typed message.
                    bundle.putBoolean("update", true);
                    bundle.putBoolean("video", true);
                    try {
                        BroadcastUtil.sendBroadCast(BaseApplication.getInstance(), "chatmessage", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (messageBean.getMsgType() == BaseMsgBean.MsgType.NOTICE) {
                if (IMClient.chatManager().sendNoticeMessage((NoticeMsgBean) messageBean, new HttpCallback<IMsgBean>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(IMsgBean iMsgBean) {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                })) {
                    final Bundle bundle = new Bundle();
                    bundle.putParcelable("chatmessage", messageBean);
                    bundle.putBoolean("update", true);
                    bundle.putBoolean("video", true);
                    try {
                        BroadcastUtil.sendBroadCast(BaseApplication.getInstance(), "chatmessage", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Posts a call status parameter list to the given business ID and ignores both success and
     * failure.
     */
    private void netVideoStatus(String businessNumber, ArrayList<String> params) {
        Request request = new Request(SDKInit.getContext());
        request.setBusinessID(businessNumber);
        request.setParams(params);
        MPHttpClient.getInstance().post(request, new HttpCallback<Boolean>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Boolean aBoolean) {

            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Reports to the server that this device is in a video call for the session. The event type
     * and chat mode are sent as their enum ordinals in string form, so reordering either enum
     * changes the values sent. The outcome is only logged.
     */
    public void videoCallLoginOnAndroid(String sessionKey, ChatMode chatMode) {
        Request request = new Request(SDKInit.getContext());
        request.setBusinessID("J_L_0013");
        List<String> params = new ArrayList<>();
        params.add(sessionKey);
        params.add(EventMsgBean.EventType.VIDEO_ING.ordinal() + "");
        params.add(chatMode.ordinal() + "");
        params.add(SDKInit.getUser().getUid());
        params.add(SDKConst.OF_RESOURCE);
        request.setParams(params);
        MPHttpClient.getInstance().post(request, new HttpCallback<Boolean>() {
            @Override
            public void onStart() {
                LogUtil.e("videocall:videoCallLoginOnAndroid->onStart");
            }

            @Override
            public void onSuccess(Boolean aBoolean) {
                LogUtil.e("videocall:videoCallLoginOnAndroid");
            }

            @Override
            public void onError(Exception e) {
                // The exception may be null here, in which case a fixed tag is logged instead of
                // its message.
                LogUtil.e("videocall:" + (e != null ? e.getMessage() : "videoCallLoginOnAndroid->onError"));
            }
        });
    }

    /**
     * Callback shape for member lookups: run receives the id-to-name map, and onFalse signals no
     * result.
     */
    public interface HttpRequestResponse {
        void run(HashMap<String, String> invitedPeople);

        void onFalse();
    }

    public String getOne2OneCallSessionKey() {
        return one2OneCallSessionKey;
    }

    /**
     * Plain setter with no checks. Storing null makes one2OneVideoDisconnect ignore every hang-up
     * signal.
     */
    public void setOne2OneCallSessionKey(String one2OneCallSessionKey) {
        this.one2OneCallSessionKey = one2OneCallSessionKey;
    }

    public String getGroupCallSessionKey() {
        return groupCallSessionKey;
    }

    /**
     * Holds either a roomId or a session key depending on which method last set it.
     */
    public void setGroupCallSessionKey(String groupCallSessionKey) {
        this.groupCallSessionKey = groupCallSessionKey;
    }
}
