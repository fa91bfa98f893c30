/*
 * Drives the video-call module through IVideoCallService, the interface a host IM app gets from
 * ARouter, and checks the results in three places: the intent of the activity Robolectric recorded
 * as started, the call status in CallStatusUtil, and what the business server and peer WebSocket
 * clients received. setUp must run in its order. It starts both servers, clears business records,
 * sets the status to 0 and signs in a user unique to this test. It then empties the
 * started-activity queue and points ARouter at this test's application. tearDown undoes each step,
 * so no call, screen, socket or user carries into the next test.
 */
package com.garnedor.mp.sdk.videocalllib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.garnedor.mp.sdk.core.bean.ChatMode;
import com.garnedor.mp.sdk.core.bean.SDKUser;
import com.garnedor.mp.sdk.core.client.SDKInit;
import com.garnedor.mp.sdk.im.bean.BaseMsgBean;
import com.garnedor.mp.sdk.im.bean.NoticeMsgBean;
import com.garnedor.mp.sdk.im.client.IVideoCallService;
import com.garnedor.mp.sdk.videocalllib.client.VideoCallClient;
import com.google.gson.JsonObject;
import com.velvetra.demo.Await;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.R;
import com.velvetra.demo.groupcall.GroupCallActivity;
import com.velvetra.demo.groupcall.GroupCallPresenter;
import com.velvetra.demo.one2one.One2OneActivity;
import com.velvetra.demo.one2one.One2OnePresenter;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.BusinessServer;
import standin.SignallingServer;

// The call module as a host IM app reaches it: ARouter's provider, a signed-in user, the stand-in servers.
@RunWith(RobolectricTestRunner.class)
public class VideoCallServiceTest {

    private Application app;
    private BusinessServer business;
    private IVideoCallService service;
    /**
     * The user signed in before this test, put back by tearDown so the swap in setUp doesn't
     * outlast the test.
     */
    private SDKUser before;
    /**
     * Unique per test through its nanoTime suffix, so server records, peer names and room ids
     * built from it can't match another test's.
     */
    private String me;
    /**
     * Counts "chatmessage" broadcasts seen by the receiver registered in setUp; tests expect
     * exactly 1 after a single event that reports to chat.
     */
    private int chatMessages;
    /**
     * Every activity opened through open(), destroyed in tearDown so no call screen outlives its
     * test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Peer sockets opened by peer(), closed in tearDown.
     */
    private final List<WebSocketClient> peers = new ArrayList<>();
    private final BroadcastReceiver chat = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            chatMessages++;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SignallingServer.start();
        business = BusinessServer.start();
        business.reset();
        // 0 is the status the tests expect once a call ends, so each test starts from it.
        CallStatusUtil.setCallStatus(0);
        me = "svc" + System.nanoTime();
        before = SDKInit.getUser();
        SDKInit.setUser(new SDKUser(me, "Me", "Comp", "c1"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        LocalBroadcastManager.getInstance(app).registerReceiver(chat, new IntentFilter("chatmessage"));
        // ARouter starts once per process, so it still holds an earlier test's application.
        Field context = Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(null, app);
        // Resolved by interface type; loginOnAndroidTellsTheServerTheUserIsInTheSession resolves
        // the same service by its route path instead.
        service = ARouter.getInstance().navigation(IVideoCallService.class);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(chat);
        // Both presenters are per-application singletons from getInstance, so a call left open
        // here would still be live in the next test.
        One2OnePresenter.getInstance(app).disconnect(false);
        GroupCallPresenter.getInstance(app).disconnect();
        for (ActivityController<?> c : opened) c.destroy();
        for (WebSocketClient p : peers) p.close();
        CallStatusUtil.setCallStatus(0);
        SDKInit.setUser(before);
    }

    @Test
    public void callOpensTheCallerScreenOrIsRefusedWhileBusy() {
        // The caller screen carries OPERATION "0", against "1" on the screen a ring opens.
        service.one2OneVideoCall("bob", "Bob", true);
        Intent intent = next(One2OneActivity.class, "PEER", "bob", "userCode", me, "OPERATION", "0");
        assertEquals(intent.getStringExtra("sessionKey"), service.getOne2OneActivitysessionKey());

        // The first call is still pending, so the second must give only the toast and start no
        // activity.
        service.one2OneVideoCall("carol", "Carol", true);
        assertEquals("请稍后拨打", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ringDuringACallAnswersBusyAndSendsARefuseMessage() throws Exception {
        String bob = me + "b", carol = me + "c";
        // Both peers register on the /call socket under these names; their lists fill on the
        // socket threads and are read through Await.
        List<String> bobGot = peer(bob), carolGot = peer(carol);
        service.one2OneVideoCall(bob, "Bob", true);
        Activity call = open(One2OneActivity.class, next(One2OneActivity.class));
        // Await runs the paused main looper, so replies handed to it get processed while polling.
        Await.until("the call to reach bob", () -> bobGot.toString().contains("incomingCall"));

        // Ringing with key k2 while the bob call is up is expected to do three things: send busy
        // to carol, store a refuse message keyed k2 from me to carol, and send one chat broadcast.
        // The open call screen stays.
        service.one2OneVideoRing("k2", carol, "Carol", false);
        Await.until("carol to hear busy", () -> carolGot.toString().contains("busy"));
        Await.until("the refuse message", () -> business.messages().stream().anyMatch(m ->
                "k2".equals(str(m, "key")) && "VIDEOSTATUS_REFUSE".equals(str(m, "videoStatus"))
                        && carol.equals(str(m, "receiverCode")) && me.equals(str(m, "senderCode"))));
        assertEquals(1, chatMessages);
        assertFalse(call.isFinishing());
    }

    @Test
    public void one2OneDisconnectEndsTheCallOnlyWhenTheKeysMatch() {
        service.one2OneVideoCall("bob", "Bob", true);
        Intent intent = next(One2OneActivity.class);
        Activity call = open(One2OneActivity.class, intent);

        // The second argument doesn't match the screen's session key, so the call must keep going.
        service.one2OneVideoDisconnect(service.getOne2OneActivitysessionKey(), "another call");
        assertFalse(call.isFinishing());
        // Passing the key the screen was started with ends it and puts the status back to 0.
        service.one2OneVideoDisconnect(service.getOne2OneActivitysessionKey(), intent.getStringExtra("sessionKey"));
        assertTrue(call.isFinishing());
        assertEquals(0, CallStatusUtil.getCallStatus());
    }

    @Test
    public void ringWhenIdleOpensTheCalleeScreenThatVideoCallDisconnectEnds() {
        // An incoming ring records its own key ("k1") as the session key, unlike a call, which
        // reports the key it put in the intent.
        service.one2OneVideoRing("k1", "bob", "Bob", true);
        Intent intent = next(One2OneActivity.class, "PEER", "bob", "userCode", me, "OPERATION", "1");
        assertEquals("k1", service.getOne2OneActivitysessionKey());
        Activity call = open(One2OneActivity.class, intent);
        service.videoCallDisconnect();
        assertTrue(call.isFinishing());
        assertEquals(0, CallStatusUtil.getCallStatus());
    }

    @Test
    public void groupCallInitiateOpensTheGroupScreenThatRefreshAndDisconnectReach() {
        String room = "room" + me;
        service.groupCallInitiate(room, "Room", 9);
        // Extras are compared as strings through String.valueOf, so the int maxCount 9 matches
        // "9".
        Intent intent = next(GroupCallActivity.class, "roomId", room, "mId", me, "operation", "0", "maxCount", "9");
        assertEquals(room, service.getGroupCallSessionKey());
        GroupCallActivity call = open(GroupCallActivity.class, intent);
        // A second room while the first screen is open is refused like a second one-to-one call.
        service.groupCallInitiate(room + "2", "Room", 9);
        assertEquals("请稍后拨打", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Shrinking the first tile to 1x1 makes the check meaningful: only a new layout from
        // groupCallRefreshParticipant can make it wider again.
        View tile = ((ViewGroup) call.findViewById(R.id.wr_video_view)).getChildAt(0);
        tile.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        service.groupCallRefreshParticipant();
        assertTrue(tile.getLayoutParams().width > 1);

        // A room id other than the open one leaves the screen alone; only the matching id finishes
        // it.
        service.groupCallDisconnect("another room");
        assertFalse(call.isFinishing());
        service.groupCallDisconnect(room);
        assertTrue(call.isFinishing());
    }

    @Test
    public void groupInvitationWhileBusyIsRefusedUnlessItIsTheCurrentSession() {
        // Status 2 makes the module busy. Both invitations pass "s1" as the first argument. The
        // first also has session "s1" and isn't refused; the second, session "s2", is refused on
        // the server for this user.
        CallStatusUtil.setCallStatus(2);
        service.groupCallBeInitiated("s1", "s1", "r1", "Room", "init", "Init", 9);
        service.groupCallBeInitiated("s1", "s2", "r2", "Room", "init", "Init", 9);
        Await.until("the refusal", () -> business.refused("s2").contains(me));
        assertTrue(business.refused("s1").isEmpty());
        // Neither invitation may open a screen or change the status.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, CallStatusUtil.getCallStatus());
    }

    @Test
    public void groupInvitationOpensTheGroupScreenForAMember() {
        // Three members, including the signed-in user, give three expected tiles on the group
        // screen.
        business.addMember("s3", "init", "Init");
        business.addMember("s3", me, "Me");
        business.addMember("s3", "d", "D");
        service.groupCallBeInitiated(null, "s3", "r3", "Room", "init", "Init", 9);
        // The screen starts only after a server reply, so the test waits with peek, which leaves
        // the intent in the queue for next() to take.
        Await.until("the group screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = next(GroupCallActivity.class, "roomId", "r3", "mId", me, "operation", "1");
        assertEquals("s3", service.getGroupCallSessionKey());
        // Status 1 is what a group invitation sets before the screen is in a call.
        assertEquals(1, CallStatusUtil.getCallStatus());
        // A tile for each member: the signed-in user and a "not answered" one for each other.
        GroupCallActivity call = open(GroupCallActivity.class, intent);
        assertEquals(3, ((ViewGroup) call.findViewById(R.id.wr_video_view)).getChildCount());
    }

    @Test
    public void groupInvitationGoesBackToIdleWhenNotAMemberOrOnError() {
        // The signed-in user isn't a member of s4, so the status goes from 1 back to 0 once the
        // member list arrives, and no screen opens.
        business.addMember("s4", "init", "Init");
        service.groupCallBeInitiated(null, "s4", "r4", "Room", "init", "Init", 9);
        assertEquals(1, CallStatusUtil.getCallStatus());
        Await.until("idle again", () -> CallStatusUtil.getCallStatus() == 0);

        // A session key the server can't read makes it answer with an error.
        service.groupCallBeInitiated(null, null, "r5", "Room", "init", "Init", 9);
        assertEquals(1, CallStatusUtil.getCallStatus());
        Await.until("idle after the error", () -> CallStatusUtil.getCallStatus() == 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loginOnAndroidTellsTheServerTheUserIsInTheSession() {
        // The same service resolved by its route path instead of by interface.
        IVideoCallService byPath = (IVideoCallService) ARouter.getInstance()
                .build("/videocalllib/videocallCrossModuleService").navigation();
        byPath.videoCallLoginOnAndroid("s6", ChatMode.CHAT);
        // The business server records, per session, which users logged in from Android.
        Await.until("J_L_0013", () -> business.onAndroid("s6").contains(me));
    }

    @Test
    public void receiverRegisteredOnceHandsOnNoticesAndCallEvents() {
        // The client is set up with the signalling, STUN and TURN addresses from resources before
        // the broadcasts, which it is expected to handle from then on.
        VideoCallClient.getInstance().initVideoCall(app, app.getString(R.string.signalling_url),
                app.getString(R.string.stun_server), app.getString(R.string.turn_server));
        NoticeMsgBean notice = new NoticeMsgBean();
        notice.setMode(ChatMode.CHAT);
        notice.setMsgType(BaseMsgBean.MsgType.NOTICE);
        notice.setMsgID("n" + me);
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        local.sendBroadcast(new Intent("VIDEO_NOTICE_BROADCAST").putExtra("VIDEO_NOTICE_BEAN", notice));
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so it must be
        // idled before chatMessages is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, chatMessages);
        Await.until("the notice sent", () -> business.messages().stream()
                .anyMatch(m -> ("n" + me).equals(str(m, "msgID"))));

        // Five ordered strings: session "s7", a start status, "1", the user code and "ANDROID";
        // afterwards the server must list the user as a member of s7.
        ArrayList<String> params = new ArrayList<>(Arrays.asList("s7", "VIDEOS_START", "1", me, "ANDROID"));
        local.sendBroadcast(new Intent("VIDEO_START_END_BROADCAST").putExtra("VIDEO_GROUP_PARAMS", params));
        Await.until("J_L_0010", () -> business.members("s7").contains(me));
    }

    // The next screen started, with the extras it reads (name, value, ...).
    private Intent next(Class<?> screen, String... extras) {
        // Throws NullPointerException on the next line when no activity was started, which fails
        // the test.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) {
            // Extras come in name/value pairs, so i steps by 2. An odd count would read past the
            // end of the array. The extra's name is the assertion message.
            assertEquals(extras[i], extras[i + 1], String.valueOf(intent.getExtras().get(extras[i])));
        }
        return intent;
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the screen's
        // views exist when the test reads them.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private List<String> peer(String name) throws Exception {
        // Written on the socket thread and read on the test thread, hence a copy-on-write list.
        List<String> got = new CopyOnWriteArrayList<>();
        WebSocketClient client = new WebSocketClient(new URI("ws://127.0.0.1:18443/call")) {
            public void onOpen(ServerHandshake handshake) { }

            public void onMessage(String message) {
                got.add(message);
            }

            public void onClose(int code, String reason, boolean remote) { }

            public void onError(Exception ex) { }
        };
        // Fails the test if the handshake doesn't complete; register is sent only on an open
        // socket.
        assertTrue(client.connectBlocking());
        client.send("{\"id\":\"register\",\"name\":\"" + name + "\"}");
        peers.add(client);
        return got;
    }

    private static String str(JsonObject m, String key) {
        // Returns null for a missing key, so the equals checks in the callers just fail to match
        // instead of throwing.
        return m.has(key) ? m.get(key).getAsString() : null;
    }
}
