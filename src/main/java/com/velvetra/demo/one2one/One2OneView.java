/*
 * Mosby MVP view of a one-to-one call. The screen that implements it is told of socket,
 * incoming-call and call-state events, and it supplies what media setup needs: the video capturer,
 * the EGL context and the local and remote proxy renderers.
 */
package com.velvetra.demo.one2one;

import com.hannesdorfmann.mosby.mvp.MvpView;

import org.webrtc.EglBase;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

public interface One2OneView extends MvpView {

    void setSwappedFeeds(boolean isSwappedFeeds);

    void socketConnect(boolean connected);

    void socketMsgListener(String msg);

    void disconnect(boolean flag);

    VideoCapturer createVideoCapturer();

    EglBase.Context getEglBaseContext();

    VideoRenderer.Callbacks getLocalProxyRenderer();

    VideoRenderer.Callbacks getRemoteProxyRenderer();

    void transactionToCalling(String from, String to, boolean initiator);

    void incomingCalling(String fromPeer);

    void stopCalling();

    void startCallIng();

    long getCallingDuration();
}
