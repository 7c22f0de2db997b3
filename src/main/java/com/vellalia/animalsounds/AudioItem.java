/*
 * Holds one track's four strings unchanged. The screen appends path to its base url to form the
 * track's uri, and shows type in the track's info.
 */
package com.vellalia.animalsounds;

/**
 * One track of a playlist: its sound file, title, description and track type, each from its own
 * string array.
 */
public class AudioItem {
    final String path;
    final String title;
    final String description;
    final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
