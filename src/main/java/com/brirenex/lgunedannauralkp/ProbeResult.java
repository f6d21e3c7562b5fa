/*
 * Carries one fetch outcome to the listener. Null details with failed false means the track was
 * read but had no tags; TrackInfoFetcher always pairs a failure with null details.
 */
package com.brirenex.lgunedannauralkp;

/**
 * The outcome of a track-info fetch: the track's details, none, or a failure.
 */
final class ProbeResult {

    /** The details read from the track's tags; null when it has none or could not be read. */
    final TrackDetails details;

    /** True when the track could not be read. */
    final boolean failed;

    ProbeResult(final TrackDetails details, final boolean failed) {
        this.details = details;
        this.failed = failed;
    }
}
