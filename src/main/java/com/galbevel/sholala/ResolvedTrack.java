/*
 * Parses a stream server's one-line status page into its counts and playing title.
 */
package com.galbevel.sholala;

/**
 * A live stream's status, from its server's status page (/7.html): one line of seven
 * comma-separated values, in this order: current listeners, status (1 online, 0 offline), peak
 * listeners, maximum listeners, unique listeners, bitrate and the title playing, which may hold
 * commas itself.
 */
public class ResolvedTrack {
    /**
     * Shared by every empty() call: all counts are 0 and the title is empty.
     */
    private static final ResolvedTrack EMPTY = new ResolvedTrack();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String title = "";

    /** Stands in for a stream whose status is not known. */
    public static ResolvedTrack empty() {
        return EMPTY;
    }

    /** The title playing; "" when there is none. */
    public String getTitle() {
        return title;
    }

    /** The status in the page, or null when the page does not hold one. */
    static ResolvedTrack parse(String page) {
        // Tags are stripped first, and the split keeps at most 7 fields, so commas in the title
        // survive: "<body>3,1,9,50,7,128,Song, Live</body>" gives the title "Song, Live". Fewer
        // than 7 fields, or a non-number in any of the first six, gives null.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        ResolvedTrack track = new ResolvedTrack();
        try {
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.online = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        track.title = fields[6].trim();
        return track;
    }
}
