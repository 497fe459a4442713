/*
 * The broadcast carries only FILENAME and never the map. ERROR replaces SAVED when opening,
 * writing or closing the file throws IOException. MODE_PRIVATE replaces any earlier content of the
 * file.
 */
package com.galbevel.sholala;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache index (extra AUDIO_CACHE) to the file FILENAME in app-private storage on its
 * worker thread, then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.galbevel.sholala.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap map = intent.getParcelableExtra("com.galbevel.sholala.extra.AUDIO_CACHE");
        String filename = intent.getStringExtra("com.galbevel.sholala.extra.FILENAME");
        Intent result = new Intent(PREFIX + "SAVED");
        // try-with-resources closes the stream even when writeTo throws, and a failure while
        // closing also leads to ERROR.
        try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            map.writeTo(out);
        } catch (IOException e) {
            result.setAction(PREFIX + "ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.galbevel.sholala.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
