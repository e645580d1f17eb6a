/*
 * Pairs a title with a location and keeps both unchanged.
 */
package com.renbebex.dev1;

/**
 * A track the track screen works on: its title and its location (a path, file: or http(s) address).
 */
final class AudioItem {

    final String title;
    final String location;

    AudioItem(String title, String location) {
        this.title = title;
        this.location = location;
    }
}
