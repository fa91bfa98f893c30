/*
 * ARouter provider that exposes VideoCallClient to other modules through the IVideoCallService
 * interface. Every call forwards directly to VideoCallClient's static methods or its singleton, so
 * state such as session keys and call status lives there, not here. Other modules find it either
 * by route path or by interface name through the route tables.
 */
package com.garnedor.mp.sdk.videocalllib.client;

import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.garnedor.mp.sdk.core.bean.ChatMode;
import com.garnedor.mp.sdk.im.client.IVideoCallService;

/**
 * This path must equal the key in the videocalllib group table and the path in the providers
 * table, or lookups will not resolve to this class.
 */
@Route(path = "/videocalllib/videocallCrossModuleService")
public class VideoCallServiceImpl implements IVideoCallService {

    /**
     * Set by init and not otherwise read in this class.
     */
    private Context mContext;

    @Override
    public void one2OneVideoDisconnect(String currentSessionKey, String sessionKey) {
        VideoCallClient.one2OneVideoDisconnect(currentSessionKey, sessionKey);
    }

    @Override
    public void one2OneVideoRing(String sessionKey, String peerId, String peerName, boolean videoCallEnabled) {
        VideoCallClient.one2OneVideoRing(sessionKey, peerId, peerName, videoCallEnabled);
    }

    /**
     * Returns the one-to-one session key recorded on VideoCallClient, null before any call has
     * been dialed or rung.
     */
    @Override
    public String getOne2OneActivitysessionKey() {
        return VideoCallClient.getInstance().getOne2OneCallSessionKey();
    }

    @Override
    public String getGroupCallSessionKey() {
        // May hold a roomId after groupCallInitiate or a session key after groupCallStart.
        return VideoCallClient.getInstance().getGroupCallSessionKey();
    }

    @Override
    public void videoCallDisconnect() {
        VideoCallClient.videoCallDisconnect();
    }

    @Override
    public void groupCallDisconnect(String sessionKey) {
        VideoCallClient.groupCallDisconnect(sessionKey);
    }

    @Override
    public void groupCallBeInitiated(String currentSessionKey, String sessionKey, String roomId, String roomName, String initiatorId, String initiatorName, int operation) {
        VideoCallClient.groupCallBeInitiated(currentSessionKey, sessionKey, roomId, roomName, initiatorId, initiatorName, operation);
    }

    @Override
    public void groupCallRefreshParticipant() {
        VideoCallClient.groupCallRefreshParticipant();
    }

    @Override
    public void videoCallLoginOnAndroid(String sessionKey, ChatMode chatMode) {
        // Goes through the singleton because this client method is an instance method, unlike the
        // static ones above.
        VideoCallClient.getInstance().videoCallLoginOnAndroid(sessionKey, chatMode);
    }

    @Override
    public void one2OneVideoCall(String peerId, String peerName, boolean videoCallEnabled) {
        VideoCallClient.one2OneVideoCall(peerId, peerName, videoCallEnabled);
    }

    @Override
    public void groupCallInitiate(String roomId, String roomName, int maxCount) {
        VideoCallClient.groupCallInitiate(roomId, roomName, maxCount);
    }

    @Override
    public void init(Context context) {
        mContext = context;
    }

}
