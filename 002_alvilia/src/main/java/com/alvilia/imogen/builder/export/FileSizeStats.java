package com.alvilia.imogen.builder.export;

import com.alvilia.imogen.Resource;

/**
 * Starts from one file, so count begins at 1 and that file is both the largest and the smallest;
 * on equal sizes the earlier file is kept.
 */
final class FileSizeStats
{
    int count = 1;
    long totalLength;
    Resource largest;
    Resource smallest;

    FileSizeStats(Resource file)
    {
        totalLength = file.getSize();
        largest = file;
        smallest = file;
    }

    final void add(Resource file)
    {
        count++;
        long size = file.getSize();
        totalLength += size;
        if (largest.getSize() < size) largest = file;
        if (smallest.getSize() > size) smallest = file;
    }
}
