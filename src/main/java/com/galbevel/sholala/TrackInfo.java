/*
 * Holds the five text tags read from one audio file, as filled by TrackInfoLoader.readTags.
 */
package com.galbevel.sholala;

/** The tags of an audio file; a missing tag is null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
