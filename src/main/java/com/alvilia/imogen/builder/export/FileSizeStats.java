/*
 * Accumulates a file count, total size, and the largest and smallest files; the constructor seeds
 * everything from one file, so the count starts at 1.
 */
package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.BuildFile;

final class FileSizeStats
{
    int count = 1;
    long totalLength;
    BuildFile largest;
    BuildFile smallest;

    FileSizeStats(BuildFile file)
    {
        totalLength = file.getFileSize();
        largest = file;
        smallest = file;
    }

    final void add(BuildFile file)
    {
        count++;
        long size = file.getFileSize();
        totalLength += size;
        // Strict comparisons keep the earlier file on ties: sizes 5 then 5 leave the first file as
        // both largest and smallest.
        if (largest.getFileSize() < size) largest = file;
        if (smallest.getFileSize() > size) smallest = file;
    }
}
