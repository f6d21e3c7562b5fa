/*
 * Holds the text taken from a track's tags; every field starts as an empty string, so an absent
 * frame leaves "" and not null.
 */
package com.brirenex.lgunedannauralkp;

/**
 * What a track's tags tell of it; a field its tags lack stays blank.
 */
final class TrackDetails {

    String title = "";

    String artist = "";

    String album = "";

    String year = "";

    String genre = "";

    /** The tags' comment. */
    String description = "";
}
