/*
 * Runs a group call with GroupCallActivity as one participant of room 6666. Intents come from
 * clicks on MainActivity's buttons, and the other participants are Ws sockets whose messages are
 * counted by id and name. The helpers read tiles by child position: badge at 1, mask at 2, video
 * last. assertGrid checks each tile's size and margins against GRID. Screens stay in screens so
 * tearDown can leave the room, disconnect the shared presenter and destroy them. Connectivity is
 * switched through the shadow ConnectivityManager and put back afterwards.
 */
package com.velvetra.demo.groupcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvetra.demo.Await;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.R;
import com.velvetra.demo.ServerConfig;
import com.velvetra.demo.main.MainActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.SurfaceViewRenderer;

import standin.SignallingServer;

/**
 * One participant of room 6666 goes through GroupCallActivity as MainActivity starts it; the
 * others are plain WebSocket clients speaking the /groupcall protocol.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {
    // Tile positions in twelfths of the screen width, x then y per tile, for 1 to 9 tiles.
    private static final String[] GRID = {"03", "0363", "006036", "00600666", "0242822666",
            "024282064686", "00408004448448", "0040800444842868", "004080044484084888"};

    /**
     * Every screen started, each left and destroyed in tearDown.
     */
    private final List<ActivityController<GroupCallActivity>> screens = new ArrayList<>();
    private final List<Ws> clients = new ArrayList<>();
    /**
     * A per-application singleton, so tests that start more than one screen must leave and
     * disconnect between them.
     */
    private GroupCallPresenter presenter;
    private ShadowConnectivityManager network;
    /**
     * The network in place at setUp, put back in tearDown after tests that take it away.
     */
    private NetworkInfo online;

    @Before
    public void setUp() {
        SignallingServer.start();
        CallStatusUtil.setCallStatus(0);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        presenter = GroupCallPresenter.getInstance(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = shadowOf(cm);
        online = cm.getActiveNetworkInfo();
    }

    @After
    public void tearDown() throws Exception {
        // The network comes back first, so the teardown doesn't run offline.
        network.setActiveNetworkInfo(online);
        for (ActivityController<GroupCallActivity> c : screens) {
            // Leaves and disconnects once per screen; the presenter is shared, so this reaches
            // whichever call is current.
            presenter.leaveRoom();
            presenter.disconnect();
            c.pause().stop().destroy();
        }
        for (Ws c : clients) c.closeBlocking();
        // Gives the closes and leaves time to come back through the main looper before the next
        // test.
        settle();
    }

    @Test
    public void joinerShowsInvitedTilesThenJoinsWithASendingAndAReceivingPeer() throws Exception {
        Ws b = join("B");
        GroupCallActivity a = start(intentOf(R.id.bt_group_call));
        assertEquals(4, tiles(a).getChildCount()); // A, B, C, D
        assertGrid(a);
        // B's tile shows the stream the server answered A's offer for; A's own tile its camera.
        Await.until("A joined with B's video", () -> b.count("newParticipantArrived", "A") == 1
                && video(a, 1).getFrameCount() > 0 && video(a, 0).getFrameCount() > 0);
        // 2 is the status the test expects once the screen is talking.
        assertEquals(2, CallStatusUtil.getCallStatus());
        // Each peer's connection is made under its participant's name.
        assertTrue(ShadowLog.getLogsForTag("PeerConnectionClient").stream().anyMatch(l -> l.msg.startsWith("B: ")));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_talking_view).getVisibility());
        // Masks are hidden for A and B, who are in the call, and shown for C and D, who haven't
        // joined.
        assertEquals(View.GONE, mask(a, 0));
        assertEquals(View.GONE, mask(a, 1));
        assertEquals(View.VISIBLE, mask(a, 2)); // C and D have not come
        assertEquals(View.VISIBLE, mask(a, 3));
    }

    @Test
    public void inviteeJoinsWhenPickingUpBeforeOrAfterConnectingAndHangingOffCloses() throws Exception {
        // Builds the screen by hand so pickup can be pressed after create but before start, while
        // the socket isn't connected yet.
        Ws a = join("A");
        ActivityController<GroupCallActivity> c = Robolectric.buildActivity(GroupCallActivity.class,
                intentOf(R.id.bt_group_call_b));
        screens.add(c);
        GroupCallActivity b = c.create().get();
        assertEquals(View.VISIBLE, b.findViewById(R.id.rl_incoming).getVisibility());
        b.findViewById(R.id.iv_ring_pickup).performClick(); // not connected yet
        assertEquals(View.GONE, b.findViewById(R.id.rl_incoming).getVisibility());
        // The rest of the lifecycle follows. The earlier pickup must still make B join once the
        // socket connects.
        c.start().postCreate(null).resume().visible();
        Await.until("B joins once connected", () -> a.count("newParticipantArrived", "B") == 1
                && mask(b, 0) == View.GONE);
        // The presenter is shared, so B's call ends before the next invitee's screen is started.
        presenter.leaveRoom();
        presenter.disconnect();
        settle();

        GroupCallActivity cc = connected(R.id.bt_group_call_c);
        cc.findViewById(R.id.iv_ring_pickup).performClick();
        Await.until("C joins at once", () -> a.count("newParticipantArrived", "C") == 1
                && mask(cc, 0) == View.GONE);
        presenter.leaveRoom();
        presenter.disconnect();
        settle();

        GroupCallActivity d = connected(R.id.bt_group_call_d);
        // Hanging off an incoming call closes the screen and the socket, sends no join, and puts
        // the status back to 0.
        d.findViewById(R.id.iv_ring_hang_off).performClick();
        assertTrue(d.isFinishing());
        assertFalse(presenter.socketIsConnected());
        settle();
        assertEquals(0, a.count("newParticipantArrived", "D"));
        assertEquals(0, CallStatusUtil.getCallStatus());
    }

    @Test
    public void othersSwitchingMediaArrivingAndLeavingShowOnTheTiles() throws Exception {
        Ws b = join("B");
        GroupCallActivity a = start(intentOf(R.id.bt_group_call));
        Await.until("A in the call", () -> video(a, 1).getFrameCount() > 0);
        // Media changes from B must show on tile 1: the audio-off badge and hidden video, then the
        // reverse.
        b.say("audioOff");
        b.say("videoOff");
        Await.until("B's badge off, video hidden", () -> badge(a, 1) == R.mipmap.icon_head_audio_off
                && video(a, 1).getVisibility() == View.INVISIBLE);
        b.say("audioOn");
        b.say("videoOn");
        Await.until("B's badge on, video shown", () -> badge(a, 1) == R.mipmap.icon_head_audio_on
                && video(a, 1).getVisibility() == View.VISIBLE);

        // E's arrival adds a fifth tile with video; the grid then uses the smaller tile size. The
        // room-count toast shows 3 (A, B, E), and 2 after E leaves.
        Ws e = join("E");
        Await.until("a tile with E's video", () -> tiles(a).getChildCount() == 5 && video(a, 4).getFrameCount() > 0);
        assertGrid(a);
        Await.until("three in the room", () -> "当前房间人数为：3".equals(ShadowToast.getTextOfLatestToast()));
        e.say("leaveRoom");
        Await.until("E's tile removed", () -> tiles(a).getChildCount() == 4
                && "当前房间人数为：2".equals(ShadowToast.getTextOfLatestToast()));
        assertGrid(a);
    }

    @Test
    public void refusedJoinClosesTheScreenAndFailedCheckIsReported() throws Exception {
        // A Ws already holds the name A in the room, so the screen's own join as A is refused and
        // the screen closes.
        join("A");
        GroupCallActivity a = start(intentOf(R.id.bt_group_call));
        Await.until("join refused", a::isFinishing);
        assertTrue(ShadowToast.showedToast("com.velvetra.demo.SOCKET_JOIN_ROOM_REJECTED"));
        assertFalse(presenter.socketIsConnected());
        settle();
        assertEquals(0, CallStatusUtil.getCallStatus());

        Intent noRoom = intentOf(R.id.bt_group_call);
        // Without a roomId extra the screen's check fails with the auth-failed toast.
        noRoom.removeExtra("roomId");
        start(noRoom);
        Await.until("check failed", () -> ShadowToast.showedToast("com.velvetra.demo.SERVER_AUTH_FAILED"));
    }

    @Test
    public void micCameraAndHangUpReachTheOthers() throws Exception {
        Ws b = join("B");
        GroupCallActivity a = start(intentOf(R.id.bt_group_call));
        Await.until("A in the call", () -> video(a, 1).getFrameCount() > 0);
        // Mute then video off, then mute again. The local tile must change at once, and B must get
        // each change under A's name.
        a.findViewById(R.id.iv_audio_control).performClick();
        a.findViewById(R.id.iv_video_control).performClick();
        assertEquals(R.mipmap.icon_head_audio_off, badge(a, 0));
        assertEquals(View.INVISIBLE, video(a, 0).getVisibility());
        a.findViewById(R.id.iv_audio_control).performClick();
        assertEquals(R.mipmap.icon_head_audio_on, badge(a, 0));
        Await.until("B told", () -> b.count("audioOff", "A") == 1 && b.count("videoOff", "A") == 1
                && b.count("audioOn", "A") == 1);

        a.findViewById(R.id.iv_talking_hangup).performClick();
        assertTrue(a.isFinishing());
        Await.until("A left the room", () -> b.count("participantLeft", "A") == 1);
        settle(); // the socket's close comes back after the hang-up
        assertEquals(0, CallStatusUtil.getCallStatus());
    }

    @Test
    public void invitePickerAddsPlaceholderTilesUpToNine() {
        GroupCallActivity a = start(intentOf(R.id.bt_group_call));
        View invite = a.findViewById(R.id.iv_invite_button);
        View panel = a.findViewById(R.id.rl_user_list);
        invite.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        RecyclerView list = a.findViewById(R.id.rv_user_list);
        // Measures and lays out the RecyclerView so it binds its view holders; without this,
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 5000);
        assertEquals(10, list.getAdapter().getItemCount()); // A to J
        // A-D are in the call already; E-I make nine, so J is refused.
        for (int i = 0; i < 10; i++) list.findViewHolderForAdapterPosition(i).itemView.performClick();
        assertEquals("通话人数上限为9人", ShadowToast.getTextOfLatestToast());
        invite.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(9, tiles(a).getChildCount());
        for (int i = 4; i < 9; i++) assertEquals(View.VISIBLE, mask(a, i));
        assertGrid(a);

        // With nine tiles the invite button doesn't open the panel; it shows the limit toast
        // instead.
        invite.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("通话人数已达上限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tilesFollowTheGridForOneToNineUsers() {
        // An intent with only mId and roomId gives a screen with one tile, so tiles can be added
        // one at a time.
        GroupCallActivity a = start(new Intent(RuntimeEnvironment.getApplication(), GroupCallActivity.class)
                .putExtra("mId", "A").putExtra("roomId", "grid"));
        assertGrid(a);
        for (int n = 2; n <= 9; n++) {
            a.createInvitedView("P" + n);
            a.refreshVideoViews();
            assertGrid(a);
        }
        // Removing a tile from nine must bring the layout back to the eight-tile grid.
        a.removeView("P2");
        assertEquals(8, tiles(a).getChildCount());
        assertGrid(a);
    }

    @Test
    public void lostSocketWhileTalkingRejoinsWhenTheNetworkIsBack() throws Exception {
        Ws b = join("B");
        GroupCallActivity a = talkingThenOffline();
        int frames = video(a, 1).getFrameCount();
        network.setActiveNetworkInfo(online);
        // The count of 2 shows A joined a second time after the network came back; the rising
        // frame count shows B's video started again.
        Await.until("A back with B's video", () -> b.count("newParticipantArrived", "A") == 2
                && video(a, 1).getFrameCount() > frames);
        assertFalse(a.isFinishing());
        assertEquals(2, CallStatusUtil.getCallStatus());
    }

    @Test
    public void refusedReconnectEndsTheCall() throws Exception {
        GroupCallActivity a = start(intentOf(R.id.bt_group_call));
        Await.until("A in the call", () -> video(a, 0).getFrameCount() > 0);
        // drop on the signalling server closes A's socket; A was alone in the room, so the rejoin
        // is refused.
        SignallingServer.start().drop("A"); // A was alone: the room is gone when it reconnects
        Await.until("call ended", a::isFinishing);
        // The fluctuation toast must show without the closed toast, so ending on a refused rejoin
        // goes another way from a timeout.
        assertTrue(ShadowToast.showedToast("com.velvetra.demo.SOCKET_NET_FLUCTUATION"));
        assertFalse(ShadowToast.showedToast("com.velvetra.demo.SOCKET_CLOSED"));
        settle();
        assertEquals(0, CallStatusUtil.getCallStatus());
    }

    @Test
    public void lostSocketWithoutNetworkTearsDownAfterTwentySeconds() throws Exception {
        GroupCallActivity a = start(intentOf(R.id.bt_group_call));
        Await.until("A in the call", () -> video(a, 0).getFrameCount() > 0);
        network.setActiveNetworkInfo(null);
        SignallingServer.start().drop("A");
        // Sleeps 19 s, then Await polls for up to 10 s more, so teardown must come between about
        // 19 and 29 s after the drop.
        Thread.sleep(19000);
        Await.until("torn down", a::isFinishing);
        assertTrue(ShadowToast.showedToast("com.velvetra.demo.SOCKET_RECONNECT"));
        assertTrue(ShadowToast.showedToast("com.velvetra.demo.SOCKET_CLOSED"));
    }

    @Test
    public void hangingUpWhileWaitingForTheNetworkEndsTheCallAtOnce() throws Exception {
        Ws b = join("B");
        GroupCallActivity a = talkingThenOffline();
        long clicked = System.currentTimeMillis();
        a.findViewById(R.id.iv_talking_hangup).performClick();
        // The hang-up must finish within 5 s instead of waiting out the network timeout.
        assertTrue(System.currentTimeMillis() - clicked < 5000);
        assertTrue(a.isFinishing());
        network.setActiveNetworkInfo(online);
        Thread.sleep(1000);
        settle();
        // The network returns after the hang-up, and B must still have seen A arrive only once.
        assertEquals("no rejoin after the hang-up", 1, b.count("newParticipantArrived", "A"));
        assertEquals(0, CallStatusUtil.getCallStatus());
    }

    /** A in the call with the others, then its socket lost while the network is down. */
    private GroupCallActivity talkingThenOffline() {
        GroupCallActivity a = start(intentOf(R.id.bt_group_call));
        Await.until("A in the call", () -> video(a, 1).getFrameCount() > 0);
        // The network goes before the drop, so the screen is offline when the socket closes.
        network.setActiveNetworkInfo(null);
        SignallingServer.start().drop("A");
        Await.until("network loss shown", () -> ShadowToast.showedToast("com.velvetra.demo.SOCKET_NET_FLUCTUATION"));
        return a;
    }

    private Intent intentOf(int button) {
        // Clicking a MainActivity button gives the intent that button builds; MainActivity is
        // destroyed once the intent is taken.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(button).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop().destroy();
        return intent;
    }

    private GroupCallActivity start(Intent intent) {
        ActivityController<GroupCallActivity> c = Robolectric.buildActivity(GroupCallActivity.class, intent);
        screens.add(c);
        return c.setup().get();
    }

    /** An invitee's screen once its socket is up (its first toast says so). */
    private GroupCallActivity connected(int button) {
        // Counting toasts before the start avoids matching a "Connected" toast left by an earlier
        // screen.
        int shown = ShadowToast.shownToastCount();
        GroupCallActivity screen = start(intentOf(button));
        Await.until("connected", () -> ShadowToast.shownToastCount() > shown
                && "Connected".equals(ShadowToast.getTextOfLatestToast()));
        return screen;
    }

    private Ws join(String name) throws Exception {
        Ws ws = new Ws();
        clients.add(ws);
        // Blocks until the handshake completes, so joinRoom is sent only on an open socket.
        ws.connectBlocking();
        ws.send("{\"id\":\"joinRoom\",\"name\":\"" + name + "\",\"room\":\"6666\"}");
        // A joiner counts as in the room once the server answers with existingParticipants.
        Await.until(name + " in the room", () -> ws.got.stream().anyMatch(m -> m.contains("existingParticipants")));
        return ws;
    }

    private static void settle() {
        // Runs the main looper for about 300 ms so late socket events are handled before the
        // status is checked.
        long end = System.currentTimeMillis() + 300;
        Await.until("settled", () -> System.currentTimeMillis() > end);
    }

    private static FrameLayout tiles(GroupCallActivity a) {
        return a.findViewById(R.id.wr_video_view);
    }

    private static RelativeLayout tile(GroupCallActivity a, int i) {
        return (RelativeLayout) tiles(a).getChildAt(i);
    }

    // A tile holds the head, the audio badge, on invite placeholders the mask, and the video last.
    private static SurfaceViewRenderer video(GroupCallActivity a, int i) {
        // The video is the last child whatever the tile's child count, since placeholder tiles
        // carry an extra mask.
        return (SurfaceViewRenderer) tile(a, i).getChildAt(tile(a, i).getChildCount() - 1);
    }

    private static int badge(GroupCallActivity a, int i) {
        // The badge is the tile's second child; its drawable's resource id tells audio on from
        // off.
        return shadowOf(((ImageView) tile(a, i).getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    private static int mask(GroupCallActivity a, int i) {
        return tile(a, i).getChildAt(2).getVisibility();
    }

    private static void assertGrid(GroupCallActivity a) {
        // The container's height is the length unit w. Tiles are half of it for up to four users,
        // a third for five or more, and square. Each margin in twelfths of w must match its GRID
        // digit to within 0.1. For two tiles, "0363" puts tile 0 at x 0, y 3 and tile 1 at x 6, y
        // 3: with w = 1200, margins (0, 300) and (600, 300), each tile 600 wide.
        int w = tiles(a).getLayoutParams().height;
        int n = tiles(a).getChildCount();
        assertTrue(w > 0);
        for (int i = 0; i < n; i++) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tile(a, i).getLayoutParams();
            String at = n + " tiles, tile " + i;
            assertEquals(at, n <= 4 ? w / 2 : w / 3, lp.width);
            assertEquals(at, lp.width, lp.height);
            assertEquals(at, GRID[n - 1].charAt(2 * i) - '0', lp.leftMargin * 12.0 / w, 0.1);
            assertEquals(at, GRID[n - 1].charAt(2 * i + 1) - '0', lp.topMargin * 12.0 / w, 0.1);
        }
    }

    private static class Ws extends WebSocketClient {
        final List<String> got = new CopyOnWriteArrayList<>();

        Ws() {
            // Connects to the same group-call URL the screen gets from ServerConfig.
            super(URI.create(ServerConfig.getGroupCallUrl()));
        }

        void say(String id) {
            // Sends only an id, so the server has to know the sender from its socket.
            send("{\"id\":\"" + id + "\"}");
        }

        long count(String id, String name) {
            // Matches substrings of the raw JSON, so it relies on the server writing "id":"..."
            // and "name":"..." with no spaces.
            return got.stream().filter(m -> m.contains("\"id\":\"" + id + "\"")
                    && m.contains("\"name\":\"" + name + "\"")).count();
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            // Called on the socket thread; the copy-on-write list lets the test thread read it
            // while messages arrive.
            got.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
