package com.garnedor.mp.sdk.core.client;

import android.app.Application;
import android.content.Context;

import com.garnedor.mp.sdk.core.bean.SDKUser;

/**
 * Process-wide SDK state: the host application and the signed-in user.
 */
public class SDKInit {

    private static Application application;
    private static SDKUser user;

    public static void init(Application app) {
        application = app;
    }

    public static Context getContext() {
        return application.getApplicationContext();
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Null until the host app signs a user in.
     */
    public static SDKUser getUser() {
        return user;
    }

    public static void setUser(SDKUser signedIn) {
        user = signedIn;
    }
}
