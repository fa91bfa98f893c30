package com.garnedor.mp.sdk.im.client;

import com.garnedor.mp.sdk.core.callback.HttpCallback;
import com.garnedor.mp.sdk.core.client.SDKInit;
import com.garnedor.mp.sdk.core.net.MPHttpClient;
import com.garnedor.mp.sdk.core.net.model.Request;
import com.garnedor.mp.sdk.im.bean.BaseMsgBean;
import com.garnedor.mp.sdk.im.bean.IMsgBean;
import com.garnedor.mp.sdk.im.bean.NoticeMsgBean;
import com.garnedor.mp.sdk.im.bean.VideoCallMsgBean;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends chat messages through the business server. The send methods return whether the message
 * was handed on; the server's answer (the stored message) comes to the callback.
 */
public class ChatManager {

    private static final String BUSINESS_ID_SEND = "IM_SEND_MSG";

    private final Gson gson = new Gson();

    ChatManager() {
    }

    public boolean sendVideoCallMessage(VideoCallMsgBean message, final HttpCallback<IMsgBean> callback) {
        if (SDKInit.getUser() == null) {
            return false;
        }
        // The server's reply is parsed as the concrete bean, then handed on as IMsgBean.
        MPHttpClient.getInstance().post(request(message), new HttpCallback<VideoCallMsgBean>() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onSuccess(VideoCallMsgBean result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
        return true;
    }

    public boolean sendNoticeMessage(NoticeMsgBean message, final HttpCallback<IMsgBean> callback) {
        if (SDKInit.getUser() == null) {
            return false;
        }
        MPHttpClient.getInstance().post(request(message), new HttpCallback<NoticeMsgBean>() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onSuccess(NoticeMsgBean result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
        return true;
    }

    // The message goes as the one param, in its JSON form.
    private Request request(BaseMsgBean message) {
        Request request = new Request(SDKInit.getContext());
        request.setBusinessID(BUSINESS_ID_SEND);
        List<String> params = new ArrayList<>();
        params.add(gson.toJson(message));
        request.setParams(params);
        return request;
    }
}
