/*
 * Has one method, which receives the TrackInfo being handed over.
 */
package com.vellalia.animalsounds;

/**
 * Gets the track info that a {@link TrackInfoReader} has read.
 */
public interface InfoCallback {
    void onInfo(TrackInfo trackInfo);
}
