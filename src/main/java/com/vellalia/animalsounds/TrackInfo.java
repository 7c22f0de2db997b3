/*
 * Built by TrackInfoReader, which turns a missing artist, album or genre into an empty string, so
 * the fields it builds are never null.
 */
package com.vellalia.animalsounds;

/**
 * The metadata that a track's sound file holds.
 */
public class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
