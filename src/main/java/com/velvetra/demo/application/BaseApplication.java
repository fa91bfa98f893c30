package com.velvetra.demo.application;

import android.app.Application;

import com.alibaba.android.arouter.launcher.ARouter;
import com.garnedor.mp.sdk.core.client.SDKInit;
import com.garnedor.mp.sdk.videocalllib.client.VideoCallClient;
import com.velvetra.demo.R;

/**
 * The app's start: sets up ARouter, the IM SDK and its call module with the server addresses
 * from the settings.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ARouter.init(this);
        SDKInit.init(this);
        VideoCallClient.getInstance().initVideoCall(this, getString(R.string.signalling_url),
                getString(R.string.stun_server), getString(R.string.turn_server));
    }
}
