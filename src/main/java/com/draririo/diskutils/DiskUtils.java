/*
 * Reports storage sizes in whole mebibytes from StatFs, for the system partition, primary external
 * storage or a given directory. Each method uses the int block getters before API 18 and their
 * long versions from then on, and multiplies in BigInteger so count times size cannot overflow
 * before the division.
 */
package com.draririo.diskutils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.math.BigInteger;

public class DiskUtils {
    /**
     * 1,048,576 bytes; results are divided by this and truncated, so sizes are whole MiB rounded
     * down.
     */
    private static final long MEGA_BYTE = 1024L * 1024L;

    @SuppressWarnings({ "unused", "deprecation" })
    public static int totalSpace(boolean isExternal) {
        StatFs stats = getStats(isExternal);
        long blockCount, blockSize;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockCount = stats.getBlockCount();
            blockSize = stats.getBlockSize();
        } else {
            blockCount = stats.getBlockCountLong();
            blockSize = stats.getBlockSizeLong();
        }

        // Example: 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes; divided by 1,048,576
        // that is 3906.25, returned as 3906. intValue keeps only the low 32 bits of the quotient.
        return BigInteger
                .valueOf(blockCount)
                .multiply(BigInteger.valueOf(blockSize))
                .divide(BigInteger.valueOf(MEGA_BYTE))
                .intValue();
    }

    @SuppressWarnings({ "unused", "deprecation" })
    public static int availableSpace(String directory) {
        // A null or empty directory falls back to the system partition.
        if (directory == null || directory.isEmpty())
            directory = Environment.getRootDirectory().getAbsolutePath();
        
        // StatFs throws IllegalArgumentException for a path it cannot stat.
        StatFs stats = new StatFs(directory);
        long availableBlocks, blockSize;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocks = stats.getAvailableBlocks();
            blockSize = stats.getBlockSize();
        } else {
            availableBlocks = stats.getAvailableBlocksLong();
            blockSize = stats.getBlockSizeLong();
        }

        return BigInteger
                .valueOf(availableBlocks)
                .multiply(BigInteger.valueOf(blockSize))
                .divide(BigInteger.valueOf(MEGA_BYTE))
                .intValue();
    }

    @SuppressWarnings({ "unused", "deprecation" })
    public static int availableSpace(boolean isExternal) {
        // Unlike availableSpace(String), this chooses the partition by flag, never by path.
        StatFs stats = getStats(isExternal);
        long availableBlocks, blockSize;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBlocks = stats.getAvailableBlocks();
            blockSize = stats.getBlockSize();
        } else {
            availableBlocks = stats.getAvailableBlocksLong();
            blockSize = stats.getBlockSizeLong();
        }

        return BigInteger
                .valueOf(availableBlocks)
                .multiply(BigInteger.valueOf(blockSize))
                .divide(BigInteger.valueOf(MEGA_BYTE))
                .intValue();
    }

    @SuppressWarnings({ "unused", "deprecation" })
    public static int busySpace(boolean isExternal) {
        StatFs stats = getStats(isExternal);
        BigInteger totalSpace, availableSpace;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalSpace = BigInteger.valueOf(stats.getBlockCount()).multiply(BigInteger.valueOf(stats.getBlockSize()));
            // Free blocks, unlike available blocks, include those reserved for the system, so busy
            // space is total minus free rather than total minus the availableSpace figure.
            availableSpace = BigInteger.valueOf(stats.getFreeBlocks()).multiply(BigInteger.valueOf(stats.getBlockSize()));
        } else {
            totalSpace = BigInteger.valueOf(stats.getBlockCountLong()).multiply(BigInteger.valueOf(stats.getBlockSizeLong()));
            availableSpace = BigInteger.valueOf(stats.getFreeBlocksLong()).multiply(BigInteger.valueOf(stats.getBlockSizeLong()));
        }

        return totalSpace
                .subtract(availableSpace)
                .divide(BigInteger.valueOf(MEGA_BYTE))
                .intValue();
    }
    
    @SuppressWarnings({ "unused", "deprecation" })
    private static StatFs getStats(boolean isExternal) {
        // true selects primary shared external storage, false the system partition returned by
        // getRootDirectory.
        String filePath = isExternal ?
                Environment.getExternalStorageDirectory().getAbsolutePath() :
                Environment.getRootDirectory().getAbsolutePath();
        
        return new StatFs(filePath);
    }
}
