/*
 * A Robolectric test that checks the bundled-track arrays of several screens. For each screen, the
 * files array must hold three entries, and the titles, descriptions and types arrays must each
 * have the same length. Every named file must also open as an asset and yield at least one byte.
 */
package com.lorroto.suara.knalpot.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackResourcesTest {
    /**
     * Each row lists one screen's arrays with the files array at index 0. That array sets the
     * reference length, so a new screen needs its row in this order.
     */
    private static final int[][] SCREEN_ARRAYS = {
        {R.array.Audio593967_track_files, R.array.Audio593967_track_titles, R.array.Audio593967_track_descriptions, R.array.Audio593967_track_types},
        {R.array.Audio594110_track_files, R.array.Audio594110_track_titles, R.array.Audio594110_track_descriptions, R.array.Audio594110_track_types},
        {R.array.Audio594226_track_files, R.array.Audio594226_track_titles, R.array.Audio594226_track_descriptions, R.array.Audio594226_track_types},
        {R.array.Audio594229_track_files, R.array.Audio594229_track_titles, R.array.Audio594229_track_descriptions, R.array.Audio594229_track_types},
        {R.array.Audio594242_track_files, R.array.Audio594242_track_titles, R.array.Audio594242_track_descriptions, R.array.Audio594242_track_types},
    };

    @Test
    public void eachScreenHasParallelArraysNamingBundledSounds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources resources = context.getResources();
        for (int[] arrays : SCREEN_ARRAYS) {
            String[] files = resources.getStringArray(arrays[0]);
            assertEquals(3, files.length);
            // Starting at 1 skips the files array, which is the reference everything else is
            // compared against.
            for (int i = 1; i < arrays.length; i++) {
                assertEquals(files.length, resources.getStringArray(arrays[i]).length);
            }
            for (String file : files) {
                try (InputStream in = context.getAssets().open(file)) {
                    // read() returns -1 on a zero-byte asset, so an empty file fails with its name
                    // as the message. A missing file makes open throw instead.
                    assertTrue(file, in.read() >= 0);
                }
            }
        }
    }
}
