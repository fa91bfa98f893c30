package com.velvetra.demo;

import com.alibaba.android.arouter.launcher.ARouter;
import com.garnedor.mp.sdk.core.bean.SDKUser;
import com.garnedor.mp.sdk.core.client.SDKInit;
import com.garnedor.mp.sdk.im.client.IVideoCallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import standin.BusinessServer;
import standin.SignallingServer;

/**
 * The host IM app's part, as README shows: with the stand-in servers and the app started as
 * AppStart does, signs user A in, gets IVideoCallService from ARouter and calls one2OneVideoCall
 * to B (-Dcall=one2OneVideoRing: B rings A; -Dcall=groupCallInitiate: room 6666), then prints
 * what the screen it starts shows. An example, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppStart {

    @Test
    public void start() throws Exception {
        SignallingServer.start();
        BusinessServer.start();
        SDKInit.setUser(new SDKUser("A", "A", "company", "1"));
        IVideoCallService service = ARouter.getInstance().navigation(IVideoCallService.class);
        String call = System.getProperty("call", "one2OneVideoCall");
        System.out.println("IVideoCallService." + call);
        if (call.equals("one2OneVideoRing")) {
            service.one2OneVideoRing("ring-B-A", "B", "B", true);
        } else if (call.equals("groupCallInitiate")) {
            service.groupCallInitiate("6666", "6666", 9);
        } else {
            service.one2OneVideoCall("B", "B", true);
        }
        AppStart.print(AppStart.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
    }
}
