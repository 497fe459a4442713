/*
 * The result broadcast always carries FILENAME and AUDIO_CACHE, but the map is null when the
 * action is ERROR. A receiver must therefore tell the outcome by the action before reading the
 * map.
 */
package com.galbevel.sholala;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index from the file FILENAME in app-private storage on its worker thread and
 * broadcasts LOADED with it (AUDIO_CACHE), or ERROR. A file that does not exist yet loads as an
 * empty index.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.galbevel.sholala.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galbevel.sholala.extra.FILENAME");
        // The action starts as LOADED and switches to ERROR only in the catch below.
        Intent result = new Intent(PREFIX + "LOADED");
        AudioCacheMap map;
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            map = AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            // A missing file is not an error: the receiver gets an empty map under LOADED.
            map = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            map = null;
            result.setAction(PREFIX + "ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.galbevel.sholala.extra.FILENAME", filename);
        result.putExtra("com.galbevel.sholala.extra.AUDIO_CACHE", map);
        sendBroadcast(result);
    }
}
