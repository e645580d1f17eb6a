/*
 * A sound-board playback service built on AudioService that dispatches intents by action string in
 * onStartCommand to play, pause, skip, stop, rewind and related methods. Audio focus goes through
 * focusListener, using a plain focus hint before Android O and a single cached AudioFocusRequest
 * from O on, and focusState records the outcome. A receiver registered in onCreate and removed in
 * onDestroy turns the audio-becoming-noisy broadcast into a PAUSE command. When a prepared sound
 * starts, the player state and notification text are updated.
 */
package com.renbebex.dev1;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest focusRequest = null;

    // Pauses playback when the audio output is about to become noisy
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context c, Intent i){
            if (!i.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
                return;
            }

            Intent pi = new Intent("com.renbebex.dev1.soundboard.action.PAUSE", null, c, AudioService.class);
            pi.putExtra("com.renbebex.dev1.extra.IGNORE_PAUSE_IF_STOPPED", true);
            // The command goes straight to this service's onStartCommand rather than through
            // startService, so it runs synchronously inside onReceive.
            onStartCommand(pi, 0 ,0);
        }
    };

    /**
     * This callback and the ones after it are final and empty, so track, position, buffering,
     * pause, stop and seek events cause no extra work here.
     */
    @Override
    protected final void onTrackChanged(String title){

    }

    @Override
    protected final void onPositionChanged(String id, long position){

    }

    @Override
    protected final void onBufferingEnd(){

    }

    @Override
    protected final void onPaused(){

    }

    @Override
    protected final void onStopped(){

    }

    @Override
    protected final void onSeekComplete(){

    }

    @Override
    final int getFocusGain(){
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    @Override
    final int getTransientFocusGain(){
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    /**
     * These action strings match branches in onStartCommand; URL, PAUSE_IF_PLAYING and
     * PLAY_IF_PAUSED are handled there but have no getter.
     */
    @Override
    public final String getPlayAction(){
        return "com.renbebex.dev1.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction(){
        return "com.renbebex.dev1.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction(){
        return "com.renbebex.dev1.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction(){
        return "com.renbebex.dev1.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction(){
        return "com.renbebex.dev1.soundboard.action.REWIND";
    }

    @Override
    final void requestFocus(){
        // focusState becomes FOCUSED only when focus is not already held, a listener exists and
        // its request succeeds; a failed or delayed grant leaves the state unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            if (this.focusState != FocusState.FOCUSED && this.focusListener != null &&
                    this.focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)){
                this.focusState = FocusState.FOCUSED;
            }
        }else{
            if (this.focusState != FocusState.FOCUSED && this.focusListener != null &&
                    this.focusListener.requestFocus(this.buildFocusRequest())){
                this.focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final AudioFocusRequest buildFocusRequest(){
        if (this.focusRequest == null){
            // Built once and cached, so abandonFocus passes the same object that requestFocus
            // used; the listener is captured at build time. Callers check focusListener first,
            // which matters because the builder rejects delayed focus gain without a listener.
            this.focusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                    .setAudioAttributes(this.getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.focusListener)
                    .build();
        }

        return this.focusRequest;
    }

    @Override
    final void abandonFocus(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            // Mirrors requestFocus: the state returns to NO_FOCUS only if focus was held and the
            // listener reports that the abandon succeeded.
            if (this.focusState == FocusState.FOCUSED && this.focusListener != null &&
                    this.focusListener.abandonFocus()){
                this.focusState = FocusState.NO_FOCUS;
            }
        }else{
            if (this.focusState == FocusState.FOCUSED && this.focusListener != null &&
                    this.focusListener.abandonFocus(this.buildFocusRequest())){
                this.focusState = FocusState.NO_FOCUS;
            }
        }
    }

    @Override
    final void play(Intent intent){
        // Restart the current sound from the beginning when it is already playing
        if (this.playerState == PlayerState.Playing &&
                this.playbackCommands != null && this.playbackCommands.supports(PlaybackController.PlaybackCommand.SEEK_TO)){
            this.playbackCommands.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    public IBinder onBind(Intent i){
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate(){
        super.onCreate();

        try{
            // The receiver is registered on the application context, the same context onDestroy
            // unregisters from; if registration throws, the error is swallowed and the service
            // runs without noisy-output pausing.
            this.getApplicationContext().registerReceiver(this.noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }catch (Exception ex){}
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try{
            // Unregistering a receiver that was never registered throws, for example after a
            // failed registration in onCreate; the empty catch absorbs that.
            this.getApplicationContext().unregisterReceiver(this.noisyReceiver);
        }catch (Exception ex){}
    }

    @Override
    public void onPrepared(MediaPlayer mp){
        this.setPlayerState(PlayerState.Playing);
        // For a track titled Bell and a playing string S, the notification text becomes Bell (S).
        this.setNotificationText(this.getTrackTitle() + " (" +
                this.getString(R.string.audio_notification_playing) + ")");
        this.updateNotification();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId){
        if (i != null){
            String action = i.getAction();
            if ("com.renbebex.dev1.soundboard.action.PLAY".equals(action)){
                this.play(i);
            }else if ("com.renbebex.dev1.soundboard.action.PAUSE".equals(action)){
                this.pause(true);
            }else if ("com.renbebex.dev1.soundboard.action.SKIP".equals(action)){
                this.skip();
            }else if ("com.renbebex.dev1.soundboard.action.STOP".equals(action)){
                this.stop();
            }else if ("com.renbebex.dev1.soundboard.action.REWIND".equals(action)){
                this.rewind();
            }else if ("com.renbebex.dev1.soundboard.action.URL".equals(action)){
                this.playUrl(i);
            }else if ("com.renbebex.dev1.soundboard.action.PAUSE_IF_PLAYING".equals(action)){
                this.pauseIfPlaying();
            }else if ("com.renbebex.dev1.soundboard.action.PLAY_IF_PAUSED".equals(action)){
                this.playIfPaused(i);
            }
        }

        // Null intents and unknown actions are ignored. START_NOT_STICKY means the system does not
        // recreate the service after killing it unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }
}
