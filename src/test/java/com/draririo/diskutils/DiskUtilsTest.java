package com.draririo.diskutils;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DiskUtilsTest {
    /**
     * 1024 * 1024 / 4096 = 256 blocks per MiB.
     */
    private static final int BLOCKS_PER_MIB = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;

    @Test
    public void spaceIsCountedInWholeMebibytesPerStorage() {
        // Internal: 10 MiB in all, 3 MiB free, of which 2 MiB available to the app, plus half a MiB.
        ShadowStatFs.registerStats(Environment.getRootDirectory(),
                10 * BLOCKS_PER_MIB + BLOCKS_PER_MIB / 2, 3 * BLOCKS_PER_MIB, 2 * BLOCKS_PER_MIB);
        // External: 20 MiB in all, 8 MiB free, 6 MiB available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(),
                20 * BLOCKS_PER_MIB, 8 * BLOCKS_PER_MIB, 6 * BLOCKS_PER_MIB);

        // Counts are rounded down to whole MiB: 10.5 MiB gives 10, and busy is 10.5 - 3 = 7.5,
        // giving 7.
        assertEquals(10, DiskUtils.totalSpace(false));
        assertEquals(20, DiskUtils.totalSpace(true));
        assertEquals(2, DiskUtils.availableSpace(false));
        assertEquals(6, DiskUtils.availableSpace(true));
        // Busy is total less free blocks, not less available ones.
        assertEquals(7, DiskUtils.busySpace(false));
        assertEquals(12, DiskUtils.busySpace(true));

        assertEquals(6, DiskUtils.availableSpace(Environment.getExternalStorageDirectory().getAbsolutePath()));
        assertEquals(2, DiskUtils.availableSpace(""));
        // A null path, like an empty one, falls back to internal storage.
        assertEquals(2, DiskUtils.availableSpace((String) null));
    }
}
