package com.velvetra.demo.groupcall;

import com.hannesdorfmann.mosby.mvp.MvpView;

import java.util.Map;

import org.webrtc.EglBase;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

public interface GroupCallView extends MvpView {

    void socketConnect(boolean isConnect);

    void disconnect();

    void socketMsgListener(String msg);

    VideoCapturer createVideoCapturer();

    EglBase.Context getEglBaseContext();

    VideoRenderer.Callbacks getProxyRendererById(String id);

    /**
     * Shows a tile for the participant (or reuses its placeholder) and starts its peer.
     */
    void addViewAndStartCall(String id, boolean videoEnable, boolean audioEnable);

    void removeView(String id);

    /**
     * Lays out the current tiles again.
     */
    void refreshViews();

    /**
     * The room id of the call on screen.
     */
    String getSessionKey();

    void createAllInvitedViews(Map<String, String> invitedPeopleMap);

    void numberOfParticipantsChanged(int numberOfParticipants);

    void audioOn(String targetID);

    void audioOff(String targetID);

    void videoOn(String targetID);

    void videoOff(String targetID);
}
