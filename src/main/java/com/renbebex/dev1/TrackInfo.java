/*
 * Holds three tag strings that are set once in the constructor and read through package-private
 * final fields.
 */
package com.renbebex.dev1;

/**
 * Tags read from a track: artist, album and genre (each empty when the track lacks it).
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
