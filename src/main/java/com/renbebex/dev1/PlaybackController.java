/*
 * Wraps a MediaPlayer and decides once, at construction, whether seeking is offered: a duration
 * above zero enables SEEK_TO, and supports answers false for any other command.
 */
package com.renbebex.dev1;

import android.media.MediaPlayer;

/**
 * The commands a prepared MediaPlayer of AudioService can take. A source without a known duration
 * (a live stream) cannot seek.
 */
public class PlaybackController {

    public enum PlaybackCommand {
        SEEK_TO
    }

    final MediaPlayer player;

    private final boolean seekable;

    PlaybackController(MediaPlayer player){
        this.player = player;
        // The duration is sampled only here, so supports gives the same answer for this
        // controller's whole life.
        this.seekable = player.getDuration() > 0;
    }

    boolean supports(PlaybackCommand command){
        return command == PlaybackCommand.SEEK_TO && this.seekable;
    }

    void seekTo(int ms){
        this.player.seekTo(ms);
    }
}
