/*
 * Drives the app's one-to-one video call screen end to end under Robolectric. Each test presses a
 * MainActivity button, builds One2OneActivity from the intent that press started, and plays the
 * other party through Peer, a WebSocket client registered with SignallingServer at the call URL.
 * Progress is read from recorded local broadcasts, CallStatusUtil's status, the vibrator and toast
 * shadows, and the messages each Peer collects; tickUntil also moves the main looper's clock for
 * delayed work. tearDown destroys every activity, disconnects the shared presenter, closes the
 * peers and resets status, user and server, so no test leaks state into the next.
 */
package com.velvetra.demo.one2one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.RelativeLayout;

import com.garnedor.mp.sdk.core.bean.SDKUser;
import com.garnedor.mp.sdk.core.client.SDKInit;
import com.garnedor.mp.sdk.videocalllib.client.VideoCallClient;
import com.velvetra.demo.Await;
import com.velvetra.demo.CallStatusUtil;
import com.velvetra.demo.R;
import com.velvetra.demo.ServerConfig;
import com.velvetra.demo.groupcall.client.PeerConnectionClient;
import com.velvetra.demo.main.MainActivity;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.SurfaceViewRenderer;

import standin.SignallingServer;

/**
 * One side of each call is the app, started from MainActivity's buttons; the other is a plain
 * WebSocket client speaking the /call protocol to the stand-in signalling server.
 */
@RunWith(RobolectricTestRunner.class)
public class One2OneCallTest {
    /**
     * Common prefix of every recorded action; the receiver strips it, so
     * "com.velvetra.demo.SOCKET_CONNECTED" is stored as "SOCKET_CONNECTED".
     */
    private static final String ACTION = "com.velvetra.demo.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Await conditions read this list while the receiver may still be adding to it; a
     * copy-on-write list lets both happen without a ConcurrentModificationException.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Holds every activity built, including the MainActivity used only to make an intent, so
     * tearDown can destroy all of them.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<Peer> peers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(ACTION.length()));
        }
    };
    /**
     * The SDK user at the start of the test; busyAnswerToAThirdCallerThenThePeerHangsUp replaces
     * it, and tearDown puts it back.
     */
    private SDKUser user;

    @Before
    public void setUp() {
        // Also called in tearDown, after a test may have stopped the server or dropped a client,
        // so each test begins with a running server.
        SignallingServer.start();
        // Granted so the screen gets past its permission request; the refused-permission test
        // denies both again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        IntentFilter filter = new IntentFilter();
        // Only actions added to this filter reach the list, so awaiting any other action would run
        // until Await gives up.
        for (String name : new String[]{"CONNECTED", "CLOSED", "ERROR", "RESPONSE_SUCCESS", "RESPONSE_WAITING",
                "CANCEL_CALL", "START_COMMUNICATION", "STOP_CALL"}) {
            filter.addAction(ACTION + "SOCKET_" + name);
        }
        filter.addAction(ACTION + "ONE2ONE_PERMISSION_NOT_GRANTED");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        user = SDKInit.getUser();
    }

    @After
    public void tearDown() {
        // Finishes each activity's lifecycle in order before the presenter is disconnected and the
        // peers are closed.
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        // The presenter is one instance per application and outlives the activities, so its socket
        // has to be closed here for the next test to connect afresh.
        One2OnePresenter.getInstance(app).disconnect(false);
        for (Peer peer : peers) {
            peer.close();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The call status is shared across tests; 0 is the idle value the tests assert after each
        // call ends.
        CallStatusUtil.setCallStatus(0);
        SDKInit.setUser(user);
        SignallingServer.start();
    }

    @Test
    public void callerRingsOutSendsTheCallAndCancels() throws Exception {
        // B registers before the app calls, so the server has a client to route the call to.
        Peer b = peer("B");
        One2OneActivity a = launch(R.id.btCall).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ring_out_view).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ring_in_view).getVisibility());
        // The app's default user is "A", so the incoming call names A as caller.
        assertEquals("A", b.await("incomingCall").getString("from"));
        Await.until("call sent", () -> broadcasts.contains("SOCKET_RESPONSE_WAITING"));
        // The socket connected before the call was answered as waiting.
        assertTrue(broadcasts.indexOf("SOCKET_CONNECTED") < broadcasts.indexOf("SOCKET_RESPONSE_WAITING"));
        // Status 1 while ringing out; the tests use 2 for talking and 0 for idle.
        assertEquals(1, CallStatusUtil.getCallStatus());

        a.findViewById(R.id.calling_hangup).performClick();
        b.await("stopCommunication");
        // isFinishing is already true right after the click, so finish is called inside the click
        // handler.
        assertTrue(a.isFinishing());
        assertEquals(0, CallStatusUtil.getCallStatus());
        Await.until("cancel broadcast", () -> broadcasts.contains("SOCKET_CANCEL_CALL"));
    }

    @Test
    public void calleeRingsAndPicksUpAtOnceThenTalks() throws Exception {
        Peer a = caller();
        // Started but not resumed: pickup is pressed before resume().visible(), as when a call is
        // answered the moment the screen appears.
        ActivityController<One2OneActivity> controller = launch(R.id.btIncomingCall).create().start();
        One2OneActivity b = controller.get();
        // Ringing is seen as vibration because caller() set the ringer to vibrate.
        assertTrue(ringing());
        b.findViewById(R.id.ring_pickup).performClick();
        controller.resume().visible();
        assertEquals(View.VISIBLE, b.findViewById(R.id.talking_view).getVisibility());

        assertEquals("accepted", a.await("callResponse").getString("response"));
        // An ICE candidate reaching A shows that B's side of the connection started after
        // accepting.
        a.await("iceCandidate");
        Await.until("talking", () -> CallStatusUtil.getCallStatus() == 2);
        assertFalse(ringing());
        assertTrue(broadcasts.contains("SOCKET_START_COMMUNICATION"));
        assertEquals(View.GONE, b.findViewById(R.id.calling_view).getVisibility());
        // The host leaves the window hidden from the app, and a hidden Chronometer doesn't tick.
        ReflectionHelpers.callInstanceMethod(b.getWindow().getDecorView().getParent(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // 3.5 seconds of looper time moves the chronometer past three seconds, shown as "00:03".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00:03", ((Chronometer) b.findViewById(R.id.timer)).getText().toString());
    }

    @Test
    public void calleeRefusesStopsRingingAndTellsTheCaller() throws Exception {
        Peer a = caller();
        One2OneActivity b = launch(R.id.btIncomingCall).setup().get();
        assertEquals(View.VISIBLE, b.findViewById(R.id.ring_in_view).getVisibility());
        assertTrue(ringing());
        // Waits for the socket before refusing, so the rejection has a connection to go out on.
        Await.until("connected", () -> broadcasts.contains("SOCKET_CONNECTED"));

        b.findViewById(R.id.ring_hangoff).performClick();
        assertFalse(ringing());
        assertTrue(b.isFinishing());
        assertEquals("rejected", a.await("callResponse").getString("response"));
    }

    @Test
    public void inCallMicVideoSwapDragAndHangUp() throws Exception {
        Peer b = peer("B");
        One2OneActivity a = talkingAsCaller(b);
        // A success response was broadcast once B accepted the call.
        assertTrue(broadcasts.contains("SOCKET_RESPONSE_SUCCESS"));
        b.await("iceCandidate");
        SurfaceViewRenderer full = a.findViewById(R.id.vGLSurfaceViewCallFull);
        SurfaceViewRenderer pip = a.findViewById(R.id.vGLSurfaceViewCallPip);
        // The local camera (front, 270°) fills the screen; the peer's 640x480 video is the preview.
        assertEquals(270, full.getLastFrame().rotationDegree);
        // 640 is the width of the remote video frame.
        assertEquals(640, pip.getLastFrame().width);

        // A tap on the preview swaps the two renderers; the checks on pip below rely on this.
        pip.performClick();
        View video = a.findViewById(R.id.iv_video_control);
        // Local video off is sent to the peer as videoOff, and calling_view covers the screen
        // until video is back on.
        video.performClick();
        b.await("videoOff");
        assertFalse(PeerConnectionClient.getInstance().getEnableVideo());
        assertEquals(View.VISIBLE, a.findViewById(R.id.calling_view).getVisibility());
        video.performClick();
        b.await("videoOn");
        assertEquals(View.GONE, a.findViewById(R.id.calling_view).getVisibility());
        // Swapped: the local video, back on, now shows in the preview.
        assertEquals(270, pip.getLastFrame().rotationDegree);

        // The peer turning its video on and off is tracked through haveVideoStream.
        b.say("videoOff");
        Await.until("peer's video off", () -> !a.haveVideoStream);
        b.say("videoOn");
        Await.until("peer's video on", () -> a.haveVideoStream);

        a.findViewById(R.id.iv_audio_control).performClick();
        assertFalse(PeerConnectionClient.getInstance().getEnableAudio());
        a.findViewById(R.id.iv_audio_control).performClick();
        assertTrue(PeerConnectionClient.getInstance().getEnableAudio());

        // Drag from (100, 100) to (50, 170) is a move of -50 in x and +70 in y, so the margins
        // should end at left - 50 and top + 70.
        int left = pip.getLeft();
        int top = pip.getTop();
        pip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 170, 0));
        pip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 170, 0));
        // Runs the work the touch handling posted before the layout params are read.
        shadowOf(Looper.getMainLooper()).idle();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pip.getLayoutParams();
        assertEquals(left - 50, params.leftMargin);
        assertEquals(top + 70, params.topMargin);
        // Mirroring stays on because the drag did not swap the renderers back.
        assertTrue("a drag is not a tap", pip.isMirror());

        a.findViewById(R.id.talking_hangup).performClick();
        b.await("stopCommunication");
        assertTrue(a.isFinishing());
        assertEquals(0, CallStatusUtil.getCallStatus());
        Await.until("stop broadcast", () -> broadcasts.contains("SOCKET_STOP_CALL"));
        // The preview is released too (it drops frames), and so is the EGL context.
        int frames = pip.getFrameCount();
        // Rendering the last frame again leaves the count unchanged once the preview is released.
        pip.renderFrame(pip.getLastFrame());
        assertEquals(frames, pip.getFrameCount());
        // A null EGL context shows the activity let go of it on hang-up.
        assertNull(a.getEglBaseContext());
    }

    @Test
    public void refusedPermissionShowsTheDialogWhoseOkOpensSettingsAndCancelCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        One2OneActivity a = launch(R.id.btCall).setup().get();
        // -1 is PERMISSION_DENIED, so both are refused; the positive button opens this app's
        // details page in Settings.
        refuse(a, new int[]{-1, -1}, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velvetra.demo", settings.getDataString());

        // 0 is PERMISSION_GRANTED: camera granted but microphone refused still brings up the
        // dialog, and its negative button closes the screen.
        refuse(a, new int[]{0, -1}, DialogInterface.BUTTON_NEGATIVE);
        Await.until("not granted broadcast", () -> broadcasts.contains("ONE2ONE_PERMISSION_NOT_GRANTED"));
        assertTrue(a.isFinishing());
        // Giving up on permissions also leaves the presenter's socket closed.
        assertFalse(One2OnePresenter.getInstance(app).socketIsConnected());
    }

    @Test
    public void callerEndsWhenThePeerRefuses() throws Exception {
        Peer b = peer("B");
        One2OneActivity a = launch(R.id.btCall).setup().get();
        b.await("incomingCall");
        // A refusal from B ends the caller's screen and puts the status back to idle.
        b.say("incomingCallResponse", "from", "A", "callResponse", "reject");
        Await.until("closed", a::isFinishing);
        assertEquals(0, CallStatusUtil.getCallStatus());
    }

    @Test
    public void busyAnswerToAThirdCallerThenThePeerHangsUp() throws Exception {
        // The app runs as user B so that both A's call and C's call are addressed to it.
        SDKInit.setUser(new SDKUser("B", "B", "company", "1"));
        Peer a = caller();
        One2OneActivity b = launch(R.id.btIncomingCall).setup().get();
        Await.until("connected", () -> broadcasts.contains("SOCKET_CONNECTED"));
        b.findViewById(R.id.ring_pickup).performClick();
        Await.until("talking", () -> CallStatusUtil.getCallStatus() == 2);

        Peer c = peer("C");
        // C calls B while B is talking to A.
        c.say("call", "from", "C", "to", "B", "sdpOffer", "v=0");
        // Waits until the presenter has logged C's message, so the ring request below comes after
        // C's call has arrived.
        Await.until("B hears C", () -> ShadowLog.getLogsForTag("One2OnePresenter").stream()
                .anyMatch(log -> log.msg.contains("\"from\":\"C\"")));
        // Asks the app to ring for C during a call; it answers C with a rejection and keeps A's
        // call open.
        VideoCallClient.one2OneVideoRing("key", "C", "C", true);
        assertEquals("rejected", c.await("callResponse").getString("response"));
        assertFalse(b.isFinishing());

        a.say("stop");
        Await.until("closed", b::isFinishing);
        assertEquals(0, CallStatusUtil.getCallStatus());
    }

    @Test
    public void lostConnectionWhileTalkingIsRetriedThenEndsTheCall() throws Exception {
        Peer b = peer("B");
        One2OneActivity a = talkingAsCaller(b);
        // The server runs on and keeps the call while A reconnects; the peer's messages reach A again.
        SignallingServer.start().drop("A");
        // tickUntil is needed because the reconnect attempts are posted with delays on the main
        // looper.
        tickUntil("fluctuation", () -> ShadowToast.showedToast("网络波动,连接中..."));
        // videoOff is sent again on each tick, since a message that arrives before A is back on
        // the server does not reach it.
        tickUntil("peer's video off", () -> {
            b.send("{\"id\":\"videoOff\"}");
            return !a.haveVideoStream;
        });
        // No stopCommunication went out, so the call was kept through the reconnect.
        assertNull(b.find("stopCommunication"));
        assertFalse(a.isFinishing());

        // With the server stopped, every reconnect fails; once the retries run out the call ends
        // with two toasts and an error broadcast.
        SignallingServer.start().stop();
        tickUntil("call ended", a::isFinishing);
        assertTrue(ShadowToast.showedToast("网络状态差"));
        assertTrue(ShadowToast.showedToast("网络异常,通话中断"));
        assertTrue(broadcasts.contains("SOCKET_ERROR"));
        assertEquals(0, CallStatusUtil.getCallStatus());
    }

    @Test
    public void callerWithoutAUserCodeIsRefusedAsUnauthorised() {
        Intent intent = pressed(R.id.btCall);
        // The intent MainActivity built loses its user code before the call screen is opened with
        // it.
        intent.removeExtra("userCode");
        open(intent).setup();
        Await.until("auth failure toast", () -> ShadowToast.showedToast("当前服务未授权，请联系研发中心"));
    }

    /**
     * The returned controller has not created the activity yet; each test chooses how far to drive
     * it.
     */
    private ActivityController<One2OneActivity> launch(int button) {
        return open(pressed(button));
    }

    /**
     * Robolectric records the activity a click starts instead of launching it; the recorded intent
     * is returned for building One2OneActivity.
     */
    private Intent pressed(int button) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(main);
        main.get().findViewById(button).performClick();
        return shadowOf(main.get()).getNextStartedActivity();
    }

    private ActivityController<One2OneActivity> open(Intent intent) {
        ActivityController<One2OneActivity> controller = Robolectric.buildActivity(One2OneActivity.class, intent);
        controllers.add(controller);
        return controller;
    }

    /**
     * B accepts with an SDP offer, and the helper returns once the status reaches 2 (talking).
     */
    private One2OneActivity talkingAsCaller(Peer b) throws Exception {
        One2OneActivity a = launch(R.id.btCall).setup().get();
        b.await("incomingCall");
        b.say("incomingCallResponse", "from", "A", "callResponse", "accept", "sdpOffer", "v=0");
        Await.until("talking", () -> CallStatusUtil.getCallStatus() == 2);
        return a;
    }

    // A calls B; the app, as B, rings by vibrating.
    private Peer caller() throws Exception {
        // Vibrate mode makes ringing visible through the vibrator shadow.
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Peer a = peer("A");
        // The call is sent before the app's screen is launched; the tests then see the app ring as
        // B.
        a.say("call", "from", "A", "to", "B", "sdpOffer", "v=0");
        return a;
    }

    private boolean ringing() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    /**
     * Answers the activity's last permission request with the given results, clicks the given
     * button of the dialog that follows, and runs the work that click posted.
     */
    private static void refuse(One2OneActivity activity, int[] results, int button) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Await that also moves the main looper's clock on, for the presenter's delayed retries.
    private static void tickUntil(String what, BooleanSupplier condition) {
        Await.until(what, () -> {
            // Each poll moves the clock on by 100 ms before checking.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /**
     * connectBlocking waits for the handshake, and a failed connection fails the test here; the
     * peer then registers under the given name.
     */
    private Peer peer(String name) throws Exception {
        Peer peer = new Peer();
        peers.add(peer);
        assertTrue(peer.connectBlocking());
        peer.say("register", "name", name);
        return peer;
    }

    /**
     * Records every JSON message it receives; await waits until one with the given id is there,
     * and find returns the earliest match, so a repeated id always yields its first message.
     */
    private static final class Peer extends WebSocketClient {
        /**
         * onMessage adds on the socket's own thread while the test thread reads.
         */
        final List<JSONObject> heard = new CopyOnWriteArrayList<>();

        Peer() {
            super(URI.create(ServerConfig.getCallUrl()));
        }

        /**
         * Fields come as key, value pairs: say("register", "name", "B") sends
         * {"id":"register","name":"B"}; an odd count throws ArrayIndexOutOfBoundsException.
         */
        void say(String id, String... fields) throws JSONException {
            JSONObject message = new JSONObject().put("id", id);
            for (int i = 0; i < fields.length; i += 2) {
                message.put(fields[i], fields[i + 1]);
            }
            send(message.toString());
        }

        JSONObject await(String id) {
            Await.until("peer hears " + id, () -> find(id) != null);
            return find(id);
        }

        private JSONObject find(String id) {
            return heard.stream().filter(message -> id.equals(message.optString("id"))).findFirst().orElse(null);
        }

        @Override
        public void onMessage(String message) {
            try {
                heard.add(new JSONObject(message));
            } catch (JSONException e) {
                // A message that is not JSON is turned into an AssertionError on the socket
                // thread.
                throw new AssertionError(e);
            }
        }

        /**
         * The open is reported by connectBlocking, and lost or failed connections show up as
         * awaits that run out of time.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
