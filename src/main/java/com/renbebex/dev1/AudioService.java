/*
 * Plays tracks for its subclasses. Intents arrive in a subclass, which calls play, playUrl, pause,
 * skip, stop or rewind here. Each new track gets a fresh MediaPlayer, prepared asynchronously with
 * this service as its prepared listener. The playlist and the track index are static, so every
 * instance shares them, and they are changed only through notifyPlaylistLoaded,
 * notifyPlaylistExpanded and skip. player and playbackCommands are cleared together by
 * releasePlayer, and only the Playing state starts the player. FocusListener reads and changes the
 * same fields.
 */
package com.renbebex.dev1;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Base of the playback services: plays one track at a time through a MediaPlayer, steps through
 * the playlist the PlaylistManagers hand over, follows audio focus and keeps a foreground
 * notification with pause, skip and stop buttons. Subclasses name the actions and focus requests
 * and route their intents to the actions here.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    public enum FocusState {
        FOCUSED, NO_FOCUS
    }

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * updateNotification always posts under this id, so each call replaces the one foreground
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    // Handed over by the PlaylistManagers; PLAY without data and SKIP step through it.
    private static volatile Playlist playlist = null;
    /**
     * play and skip copy these into locals first, so one call works on a single playlist and
     * index.
     */
    private static volatile int trackIndex = 0;

    protected PlayerState playerState = PlayerState.Stopped;
    protected FocusState focusState = FocusState.NO_FOCUS;
    protected FocusListener focusListener = null;
    // What the prepared player can take; null until it plays.
    protected PlaybackController playbackCommands = null;

    private AudioManager audioManager;
    private MediaPlayer player = null;
    private Uri trackUri = null;
    private String trackTitle = null;
    private String notificationText = "";
    // Set when a focus loss paused playback, so the next gain resumes it.
    private boolean resumeOnFocusGain = false;

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /**
     * Both gain values are compared against in onAudioFocusChange; a change equal to either counts
     * as focus regained.
     */
    abstract int getFocusGain();

    abstract int getTransientFocusGain();

    abstract void requestFocus();

    abstract AudioFocusRequest buildFocusRequest();

    abstract void abandonFocus();

    protected abstract void onTrackChanged(String title);

    protected abstract void onPositionChanged(String id, long position);

    protected abstract void onBufferingEnd();

    protected abstract void onPaused();

    protected abstract void onStopped();

    protected abstract void onSeekComplete();

    static void notifyPlaylistLoaded(Playlist loaded){
        // The index is reset before the playlist is published. A thread that reads the new
        // playlist, as play and skip do first, therefore also reads index 0.
        trackIndex = 0;
        playlist = loaded;
    }

    // The expanded playlist starts with the tracks it had, so the current track keeps its index.
    static void notifyPlaylistExpanded(Playlist expanded){
        playlist = expanded;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        this.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        this.focusListener = new FocusListener();

        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel_playback), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy(){
        // Stopping releases the player, abandons focus and leaves the foreground before the
        // service goes away.
        stop();
        super.onDestroy();
    }

    // PLAY: the intent's data, titled by titleOf. Without
    // data a paused track resumes, or else the current playlist track plays.
    void play(Intent intent){
        Uri uri = intent.getData();
        if (uri != null){
            playTrack(uri, titleOf(intent));
        }else if (this.playerState == PlayerState.Paused && this.player != null){
            resume();
        }else{
            Playlist list = playlist;
            int index = trackIndex;
            // With no playlist, or an index past its end, the intent does nothing.
            if (list != null && index < list.audioTrackFilenames.length){
                playTrack(Uri.parse(list.audioTrackFilenames[index]), list.audioTrackTitles[index]);
            }
        }
    }

    // URL: the address in the intent's data.
    void playUrl(Intent intent){
        // The track always restarts with a new player, even when the same address is already
        // playing, unlike play.
        startTrack(intent.getData(), titleOf(intent));
    }

    // The intent's TITLE extra, else the last segment of its Uri.
    private static String titleOf(Intent intent){
        String title = intent.getStringExtra("com.renbebex.dev1.extra.TITLE");
        // Called only for intents that carry data, since the fallback reads the Uri's last
        // segment.
        return title != null ? title : intent.getData().getLastPathSegment();
    }

    void pause(boolean ignoreIfStopped){
        // With ignoreIfStopped false, a stopped service still moves to Paused. A later play
        // without data then finds no player and falls through to the playlist.
        if (ignoreIfStopped && this.playerState == PlayerState.Stopped){
            return;
        }

        // Cleared so that a user's pause is not undone by the next focus gain; the focus listener
        // sets the flag again only after its own call to pause.
        this.resumeOnFocusGain = false;
        setPlayerState(PlayerState.Paused);
        if (this.player != null){
            // A player that is not playing, for example one still preparing, is left as it is;
            // only the state and the notification change.
            if (this.player.isPlaying()){
                this.player.pause();
            }
            setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            updateNotification();
        }
        onPaused();
    }

    void skip(){
        Playlist list = playlist;
        int next = trackIndex + 1;
        // Example: with 3 tracks and index 2, next is 3, which is not below 3, so the index stays
        // and nothing starts.
        if (list != null && next < list.audioTrackFilenames.length){
            trackIndex = next;
            startTrack(Uri.parse(list.audioTrackFilenames[next]), list.audioTrackTitles[next]);
        }
    }

    void stop(){
        this.resumeOnFocusGain = false;
        // The player is released before the state becomes Stopped, and stopForeground(true) also
        // removes the notification.
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        abandonFocus();
        stopForeground(true);
        onStopped();
    }

    void rewind(){
        // Before the first Playing state there is no controller, so rewinding is ignored.
        if (this.playbackCommands != null && this.playbackCommands.supports(PlaybackController.PlaybackCommand.SEEK_TO)){
            this.playbackCommands.seekTo(0);
        }
    }

    void pauseIfPlaying(){
        if (this.playerState == PlayerState.Playing){
            pause(true);
        }
    }

    void playIfPaused(Intent intent){
        if (this.playerState == PlayerState.Paused){
            play(intent);
        }
    }

    // Playing starts the prepared player; from then on its commands are known.
    protected void setPlayerState(PlayerState state){
        // The controller is made once per player; releasePlayer clears it so the next player gets
        // its own. start runs on every switch to Playing, including resume and a restart of the
        // same track.
        if (state == PlayerState.Playing && this.player != null){
            if (this.playbackCommands == null){
                this.playbackCommands = new PlaybackController(this.player);
            }
            this.player.start();
        }
        this.playerState = state;
    }

    protected void setNotificationText(String text){
        this.notificationText = text;
    }

    protected void updateNotification(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(this.notificationText)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause),
                        actionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_skip),
                        actionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop),
                        actionIntent(getStopAction()));
        startForeground(NOTIFICATION_ID, builder.build());
    }

    protected String getTrackTitle(){
        return this.trackTitle;
    }

    protected AudioAttributes getAudioAttributes(){
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    // The track already playing keeps its player (the subclass has sought it back to 0); it is
    // started again in case it had played to its end.
    private void playTrack(Uri uri, String title){
        // Same address and already playing: the current player is kept instead of being rebuilt.
        if (this.playerState == PlayerState.Playing && uri.equals(this.trackUri)){
            setPlayerState(PlayerState.Playing);
        }else{
            startTrack(uri, title);
        }
    }

    // A new player for the track, prepared asynchronously; onPrepared starts it.
    private void startTrack(Uri uri, String title){
        // Releasing first keeps at most one player. Focus is requested before preparing, so it is
        // held by the time playback can start.
        releasePlayer();
        this.trackUri = uri;
        this.trackTitle = title;
        onTrackChanged(title);
        requestFocus();

        this.player = new MediaPlayer();
        this.player.setAudioAttributes(getAudioAttributes());
        this.player.setOnPreparedListener(this);
        this.player.setOnSeekCompleteListener(mp -> {
            // The lambda captures uri, so positions are reported under the address this player was
            // made for.
            onPositionChanged(uri.toString(), mp.getCurrentPosition());
            onSeekComplete();
        });
        this.player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END){
                onBufferingEnd();
            }
            return false;
        });
        try{
            this.player.setDataSource(this, uri);
        }catch (IOException ex){
            // A data source that can't be opened stops the service's playback entirely: state
            // Stopped, focus abandoned, foreground left.
            stop();
            return;
        }
        // Set before prepareAsync so that calls arriving while the player prepares see Preparing
        // rather than the previous state.
        setPlayerState(PlayerState.Preparing);
        this.player.prepareAsync();
    }

    private void resume(){
        // Focus is requested again because it may have been lost while paused.
        requestFocus();
        setPlayerState(PlayerState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    private void releasePlayer(){
        if (this.player != null){
            this.player.release();
            this.player = null;
        }
        this.playbackCommands = null;
    }

    private PendingIntent actionIntent(String action){
        // All actions share request code 0; their different actions keep the PendingIntents
        // distinct. FLAG_UPDATE_CURRENT refreshes an existing one.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Requests and abandons audio focus for the service; a loss pauses playback and the next gain
     * resumes what the loss paused.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {

        /**
         * These return true only when AudioManager grants or accepts the request; the subclass
         * chooses which of the two forms to use.
         */
        boolean requestFocus(int durationHint){
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) ==
                    AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(AudioFocusRequest request){
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(){
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request){
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange){
            if (focusChange == getFocusGain() || focusChange == getTransientFocusGain()){
                focusState = FocusState.FOCUSED;
                // The paused track resumes only if a focus loss paused it, it is still paused and
                // it still has a player; a user pause in between clears the flag.
                if (resumeOnFocusGain && playerState == PlayerState.Paused && player != null){
                    resumeOnFocusGain = false;
                    resume();
                }
            }else if (focusChange < 0){
                // Only a permanent loss takes the focus away; after a transient one it comes back.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS){
                    focusState = FocusState.NO_FOCUS;
                }
                if (playerState == PlayerState.Playing){
                    pause(true);
                    // Set after pause, because pause clears this flag.
                    resumeOnFocusGain = true;
                }
            }
        }
    }
}
