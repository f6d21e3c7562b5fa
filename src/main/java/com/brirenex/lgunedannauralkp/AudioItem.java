/*
 * Holds one playlist track's strings; the activity keys the audio cache by path and shows title in
 * each row.
 */
package com.brirenex.lgunedannauralkp;

/**
 * One track of a playlist.
 */
public class AudioItem {

    /** Shown as the track's title. */
    String title;

    /** The track's file name. */
    String name;

    String description;

    /** Where the track is read from: its URL. */
    String path;

    /** The track's type, as the playlist resources give it. */
    String type;

    /**
     * The fields are kept as given; none is checked.
     */
    AudioItem(final String title, final String name, final String description, final String path,
            final String type) {
        this.title = title;
        this.name = name;
        this.description = description;
        this.path = path;
        this.type = type;
    }
}
