/*
 * Checks under Robolectric that the app starts through BaseApplication with the call URL on a
 * loopback address, that MainActivity shows six labelled buttons and logs a line when a
 * socket-connected local broadcast arrives, and that ARouter resolves the video-call provider by
 * path and by interface to one shared instance.
 */
package com.velvetra.demo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import com.alibaba.android.arouter.launcher.ARouter;
import com.garnedor.mp.sdk.im.client.IVideoCallService;
import com.garnedor.mp.sdk.videocalllib.client.VideoCallServiceImpl;
import com.velvetra.demo.R;
import com.velvetra.demo.ServerConfig;
import com.velvetra.demo.application.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenOpensFromTheAppStartWithSixButtonsAndLogsSocketBroadcasts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        assertEquals("ws://127.0.0.1:18443/call", ServerConfig.getCallUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] ids = {R.id.btCall, R.id.btIncomingCall, R.id.bt_group_call, R.id.bt_group_call_b,
                R.id.bt_group_call_c, R.id.bt_group_call_d};
        for (int id : ids) {
            // A missing id fails here with a NullPointerException rather than an assertion;
            // non-empty text shows that each label resolved.
            assertTrue(((Button) activity.findViewById(id)).getText().length() > 0);
        }

        // Cleared so that only lines logged in answer to the broadcast below can match.
        ShadowLog.clear();
        // sendBroadcastSync runs the receivers on this thread before it returns, so the log can be
        // checked at once without idling the looper.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("com.velvetra.demo.SOCKET_CONNECTED"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> "socket连接成功".equals(log.msg)));
    }

    @Test
    public void aRouterResolvesTheCheckedInProviderRouteByPathAndByInterface() {
        Object byPath = ARouter.getInstance().build("/videocalllib/videocallCrossModuleService").navigation();
        assertTrue(byPath instanceof VideoCallServiceImpl);
        // assertSame shows the provider is made once and the same object is handed back to both
        // lookups.
        assertSame(byPath, ARouter.getInstance().navigation(IVideoCallService.class));
    }
}
