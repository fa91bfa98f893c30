/*
 * Lists the call operations that other modules reach without a compile-time link to their
 * implementation. A caller gets the implementation from ARouter by this interface's type, as
 * HostAppStart does. That class then starts a call screen such as those in the "videocall" route
 * group.
 */
package com.garnedor.mp.sdk.im.client;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.garnedor.mp.sdk.core.bean.ChatMode;

/**
 * Call functions the IM part reaches across modules through ARouter (looked up by this
 * interface's name).
 */
public interface IVideoCallService extends IProvider {

    void one2OneVideoDisconnect(String currentSessionKey, String sessionKey);

    void one2OneVideoRing(String sessionKey, String peerId, String peerName, boolean videoCallEnabled);

    String getOne2OneActivitysessionKey();

    String getGroupCallSessionKey();

    void videoCallDisconnect();

    void groupCallDisconnect(String sessionKey);

    void groupCallBeInitiated(String currentSessionKey, String sessionKey, String roomId, String roomName,
                              String initiatorId, String initiatorName, int operation);

    void groupCallRefreshParticipant();

    void videoCallLoginOnAndroid(String sessionKey, ChatMode chatMode);

    /**
     * HostAppStart calls this with the peer's id and name, then opens the activity that the call
     * starts.
     */
    void one2OneVideoCall(String peerId, String peerName, boolean videoCallEnabled);

    /**
     * HostAppStart passes the same value as roomId and roomName, with maxCount 9.
     */
    void groupCallInitiate(String roomId, String roomName, int maxCount);
}
