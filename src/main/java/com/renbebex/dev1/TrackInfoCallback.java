/*
 * Has one method only, so a lambda can receive the TrackInfo or null.
 */
package com.renbebex.dev1;

/**
 * Receives the tags read from a track, or null when the track has none.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
