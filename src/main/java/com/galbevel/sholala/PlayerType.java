/*
 * Only two constants; renaming either one breaks the names already stored under DEFAULT_PLAY_MODE.
 */
package com.galbevel.sholala;

/**
 * What playing an episode that is not cached does: stream it, or download it first and then play
 * it. Stored by name under DEFAULT_PLAY_MODE.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
