/*
 * Fixed at construction; after redirects the address may differ from the location that was looked
 * up.
 */
package com.renbebex.dev1;

/**
 * Outcome of a successful TrackLookup: the address to play.
 */
final class TrackLookupResult {

    final String url;

    TrackLookupResult(String url) {
        this.url = url;
    }
}
