/*
 * Tests the playback jobs that SoundboardService runs when it receives action intents, with
 * Robolectric's ShadowMediaPlayer standing in for real media. In setUp, A, B and C are each
 * registered as 60-second files, LIVE as a stream with no duration, and BAD as a source that
 * throws when opened. Each test calls onStartCommand and then idles the main looper so that
 * prepare and start callbacks run. It then checks the service's playerState and focusState, the
 * MediaPlayer held by playbackCommands, and the last foreground notification. The playlist lives
 * in a static field, so setUp reloads it before every test.
 */
package com.renbebex.dev1;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Playback jobs of AudioService, driven by intents to SoundboardService. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * These Uris are only keys into the shadow player's media table, so the http address is never
     * fetched.
     */
    static final String A = "file:///s/a.ogg", B = "file:///s/b.ogg", C = "file:///s/c.ogg",
            LIVE = "http://127.0.0.1/live", BAD = "file:///s/bad.ogg";
    SoundboardService s;

    @Before
    public void setUp() {
        for (String f : new String[] {A, B, C}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f), new MediaInfo(60000, 0));
        }
        MediaInfo live = new MediaInfo(-1, 0); // no duration, and it plays on
        // The no-op event sits an hour in, past any time a test advances the clock, so it never
        // fires during a test.
        live.scheduleEventAtOffset(3600000, (mp, smp) -> {});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), live);
        // Opening BAD throws an IOException, which lets stopReleasesAndAbandonsFocus check the
        // failure path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException());
        // The playlist must be set before the service exists, so that PLAY without data starts
        // from A with the title Ta.
        AudioService.notifyPlaylistLoaded(list(A, B));
        s = Robolectric.buildService(SoundboardService.class).create().get();
    }

    static Playlist list(String... files) {
        // Titles pair with files by position, so list(B, A) titles B as Ta. The last two
        // constructor arguments stay null.
        return new Playlist("p", "P", files, new String[] {"Ta", "Tb", "Tc"}, null, null);
    }

    void send(String action, String data) {
        // A null data string gives an intent with no Uri, which the playlist-driven actions
        // expect.
        Intent i = new Intent("com.renbebex.dev1.soundboard.action." + action, data == null ? null : Uri.parse(data));
        s.onStartCommand(i, 0, 1);
        // Idling runs the work posted now, such as prepare completion, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void playFor(String data, long ms) {
        send("PLAY", data);
        // Moving the clock by ms advances the shadow player's position by as much while it plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    String text() {
        // Throws if no foreground notification was ever posted, so tests that expect none call
        // getLastForegroundNotification directly.
        return shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    MediaPlayer player() {
        return s.playbackCommands.player;
    }

    void assertPlaying(String source) {
        assertEquals(AudioService.PlayerState.Playing, s.playerState);
        assertTrue(player().isPlaying());
        // Compared as DataSource objects, the same form in which setUp registered the media.
        assertEquals(DataSource.toDataSource(source), shadowOf(player()).getDataSource());
    }

    void assertPaused() {
        assertEquals(AudioService.PlayerState.Paused, s.playerState);
        assertFalse(player().isPlaying());
    }

    @Test
    public void playShowsTitledNotificationWithButtons() {
        Intent i = new Intent(s.getPlayAction(), Uri.parse(A)).putExtra("com.renbebex.dev1.extra.TITLE", "Bell");
        s.onStartCommand(i, 0, 1);
        // Preparing can be seen only because the looper has not run yet; the prepared callback
        // arrives in the next idle.
        assertEquals(AudioService.PlayerState.Preparing, s.playerState);
        shadowOf(Looper.getMainLooper()).idle();
        assertPlaying(A);
        assertEquals("Bell (Playing)", text());
        Notification.Action[] b = shadowOf(s).getLastForegroundNotification().actions;
        // Buttons are expected in the order pause, skip, stop, and each must target
        // SoundboardService explicitly.
        String[] want = {s.getPauseAction(), s.getSkipAction(), s.getStopAction()};
        for (int k = 0; k < 3; k++) {
            Intent sent = shadowOf(b[k].actionIntent).getSavedIntent();
            assertEquals(want[k], sent.getAction());
            assertEquals(SoundboardService.class.getName(), sent.getComponent().getClassName());
        }
        // Without a title extra the Uri's last segment names the sound.
        send("PLAY", B);
        assertEquals("b.ogg (Playing)", text());
    }

    @Test
    public void playAgainWhilePlayingRestartsSamePlayer() {
        playFor(A, 2000);
        MediaPlayer p = player();
        assertTrue(p.getCurrentPosition() >= 2000);
        // Replaying the same source seeks the existing player back instead of creating a new one;
        // assertSame checks identity.
        send("PLAY", A);
        assertSame(p, player());
        assertTrue(p.getCurrentPosition() < 2000);
        assertPlaying(A);
        // Played to its end, it still restarts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(p.isPlaying());
        send("PLAY", A);
        assertSame(p, player());
        assertPlaying(A);
    }

    @Test
    public void pauseThenPlayIfPausedResumes() {
        playFor(A, 1000);
        MediaPlayer p = player();
        send("PAUSE", null);
        assertPaused();
        assertEquals("a.ogg (Paused)", text());
        send("PLAY_IF_PAUSED", null);
        assertSame(p, player());
        assertPlaying(A);
        assertEquals("a.ogg (Playing)", text());
    }

    @Test
    public void pauseIfPlayingAndPlayIfPausedOnlyActInTheirState() {
        // In the Stopped state all three pause and resume actions do nothing, not even plain
        // PAUSE, and no notification is posted.
        send("PAUSE_IF_PLAYING", null);
        send("PLAY_IF_PAUSED", null);
        send("PAUSE", null);
        assertEquals(AudioService.PlayerState.Stopped, s.playerState);
        assertNull(shadowOf(s).getLastForegroundNotification());
        send("PLAY", A);
        send("PAUSE_IF_PLAYING", null);
        assertPaused();
    }

    @Test
    public void skipStepsThroughPlaylistAndExpansion() {
        // With no data, PLAY takes the first playlist entry and its playlist title.
        send("PLAY", null);
        assertPlaying(A);
        assertEquals("Ta (Playing)", text());
        send("SKIP", null);
        assertPlaying(B);
        assertEquals("Tb (Playing)", text());
        // At the last of two tracks, skipping stays on B instead of wrapping to A.
        send("SKIP", null);
        assertPlaying(B);
        // Expanding keeps the current position, so the next skip reaches the newly added C.
        AudioService.notifyPlaylistExpanded(list(A, B, C));
        send("SKIP", null);
        assertPlaying(C);
        // A new load takes effect only after STOP, and then PLAY starts from its first entry, B.
        AudioService.notifyPlaylistLoaded(list(B, A));
        send("STOP", null);
        send("PLAY", null);
        assertPlaying(B);
    }

    @Test
    public void rewindSeeksToStartUnlessLive() {
        playFor(A, 2000);
        send("REWIND", null);
        assertTrue(player().getCurrentPosition() < 2000);
        assertPlaying(A);
        // LIVE has duration -1, so after 2 s a rewind leaves its position at 2000 or later.
        send("URL", LIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        send("REWIND", null);
        assertTrue(player().getCurrentPosition() >= 2000);
    }

    @Test
    public void stopReleasesAndAbandonsFocus() {
        send("PLAY", A);
        MediaPlayer p = player();
        ShadowAudioManager am = shadowOf(s.getSystemService(AudioManager.class));
        assertEquals(AudioService.FocusState.FOCUSED, s.focusState);
        send("STOP", null);
        assertEquals(AudioService.PlayerState.Stopped, s.playerState);
        assertEquals(AudioService.FocusState.NO_FOCUS, s.focusState);
        // The abandoned request must be the same object that was requested, not a new one built
        // for the call.
        assertSame(am.getLastAudioFocusRequest().audioFocusRequest, am.getLastAbandonedAudioFocusRequest());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        assertTrue(shadowOf(s).isForegroundStopped());
        // A source that cannot be opened stops too.
        send("PLAY", BAD);
        assertEquals(AudioService.PlayerState.Stopped, s.playerState);
    }

    @Test
    public void urlPlaysTheAddress() {
        send("URL", LIVE);
        assertPlaying(LIVE);
        // With no title extra, the last path segment of the stream address gives "live".
        assertEquals("live (Playing)", text());
    }

    @Test
    public void becomingNoisyPausesOnlyWhenPlaying() {
        // The broadcast is sent through the application context and delivered on the next idle;
        // while nothing plays, it changes nothing.
        s.getApplicationContext().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlayerState.Stopped, s.playerState);
        send("PLAY", A);
        s.getApplicationContext().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertPaused();
    }

    @Test
    public void focusLossPausesAndGainResumesOnlyWhatItPaused() {
        send("PLAY", A);
        // A transient loss pauses playback, and the matching gain resumes only a pause that focus
        // loss caused.
        s.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertPaused();
        s.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(A);
        s.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.FocusState.NO_FOCUS, s.focusState);
        // This pause comes from the user after a permanent loss, so the later gain must not resume
        // it.
        send("PAUSE", null);
        s.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        assertPaused();
    }
}
