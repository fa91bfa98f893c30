/*
 * Robolectric tests of the incoming-call ringer and of the secret-key message extension. The ring
 * checks count call_waiting playbacks on the shadow SoundPool and read the shadow vibrator. The
 * vibrate setting is faked by swapping AudioManager's static sService for a stub. tearDown stops
 * the ring and puts the real service back, so this state does not carry into the next test.
 */
package com.garnedor.mp.sdk.videocalllib;

import static android.media.AudioManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.IAudioService;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;

import com.garnedor.mp.sdk.videocalllib.client.MpExtension;
import com.garnedor.mp.sdk.videocalllib.util.RingAudioManager;
import com.garnedor.mp.sdk.videocalllib.util.SoundPoolUtils;
import com.velvetra.demo.R;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RingAndExtensionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioManager audio;
    private SoundPool pool;
    private Object audioService;

    @Before
    public void setUp() {
        audio = app.getSystemService(AudioManager.class);
        // Saved here so that tearDown can restore it after ring has replaced it.
        audioService = ReflectionHelpers.getStaticField(AudioManager.class, "sService");
        pool = ReflectionHelpers.getStaticField(SoundPoolUtils.class, "soundPool");
        // Reports call_waiting as loaded, which fires the pool's load-complete listener before any
        // ring starts.
        shadowOf(pool).notifyResourceLoaded(R.raw.call_waiting, true);
    }

    @After
    public void tearDown() {
        RingAudioManager.stopRing();
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", audioService);
    }

    private int tones() {
        return shadowOf(pool).getResourcePlaybacks(R.raw.call_waiting).size();
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    /** "tone vibration" of a ring under that ringer mode and vibrate setting. */
    private String ring(int mode, int vibrateSetting, boolean video) {
        audio.setRingerMode(mode);
        // A stub whose getVibrateSetting returns the value under test, since AudioManager reads
        // the vibrate setting from this static service.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", new IAudioService.Default() {
            @Override
            public int getVibrateSetting(int type) {
                return vibrateSetting;
            }
        });
        int before = tones();
        RingAudioManager.startRing(video);
        // A tone counts only if playbacks rose during this ring; for example, "true false" means
        // the tone played and nothing vibrated.
        String heard = (tones() > before) + " " + vibrating();
        RingAudioManager.stopRing();
        return heard;
    }

    private void ringerMode(int mode) {
        audio.setRingerMode(mode);
        app.sendBroadcast(new Intent(RINGER_MODE_CHANGED_ACTION));
        // Runs the broadcast receivers queued on the main looper, so the ring has reacted before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringPlaysFollowsRingerModeChangesAndStops() {
        audio.setRingerMode(RINGER_MODE_NORMAL);
        RingAudioManager.startRing(true);
        assertEquals(1, tones());

        ringerMode(RINGER_MODE_VIBRATE);
        assertTrue(vibrating());
        ringerMode(RINGER_MODE_SILENT);
        assertFalse(vibrating());
        ringerMode(RINGER_MODE_NORMAL);
        // Returning to normal mode plays the tone a second time, so the count goes from 1 to 2.
        assertEquals(2, tones());

        RingAudioManager.stopRing();
        assertFalse(vibrating());
        // After stopRing, a ringer-mode change must not start vibration again.
        ringerMode(RINGER_MODE_VIBRATE);
        assertFalse(vibrating());
    }

    @Test
    public void ringFollowsRingerModeAndVibrateSetting() {
        // Silent mode gives neither tone nor vibration, even for setting 1 with video. Vibrate
        // mode with setting 1 vibrates for a video ring but not for a voice one. Normal mode
        // always plays the tone and adds vibration only for setting 1 with a video ring.
        assertEquals("false false", ring(RINGER_MODE_SILENT, 1, true));
        assertEquals("false false", ring(RINGER_MODE_VIBRATE, 1, false));
        assertEquals("false true", ring(RINGER_MODE_VIBRATE, 1, true));
        assertEquals("true false", ring(RINGER_MODE_NORMAL, 0, true));
        assertEquals("true false", ring(RINGER_MODE_NORMAL, 2, true));
        assertEquals("true false", ring(RINGER_MODE_NORMAL, 1, false));
        assertEquals("true true", ring(RINGER_MODE_NORMAL, 1, true));
    }

    private static MpExtension parsedBySmack(MpExtension key) throws Exception {
        // Wraps the extension's XML in a message stanza and parses it back with Smack, which
        // checks that the output is XML the parser can read.
        Message message = PacketParserUtils.parseStanza("<message>" + key.toXML() + "</message>");
        return message.getExtension(MpExtension.NAME, MpExtension.NAME_SPACE);
    }

    @Test
    public void secretKeyIsEscapedAndParsedBackBySmack() throws Exception {
        MpExtension key = new MpExtension();
        key.setSecretKey("a<b&c");
        // The key's < and & come out as entities, and the next line checks that they parse back to
        // the original text.
        assertEquals("<mpSecretKey xmlns=\"urn:xmpp:secretKey\">a&lt;b&amp;c</mpSecretKey>", key.toXML());
        assertEquals("a<b&c", parsedBySmack(key).getSecretKey());
        assertEquals("", parsedBySmack(new MpExtension()).getSecretKey());
    }
}
