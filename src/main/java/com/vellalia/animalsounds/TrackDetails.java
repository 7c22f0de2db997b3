/*
 * An immutable pair of strings handed to a download listener's onResult; both fields are
 * package-visible.
 */
package com.vellalia.animalsounds;

/**
 * The result of a track's download: its uri and the cached file that holds it now.
 */
public class TrackDetails {
    final String uri;
    final String path;

    TrackDetails(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
