/*
 * Accumulates file-size statistics for a group of BuildFiles: the count, the total bytes, and the
 * largest and smallest file. The first file seeds every field, so count starts at 1, and on equal
 * sizes the earlier file is kept.
 */
package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.BuildFile;

final class DurationStats
{
     BuildFile largest;
     int count;
     BuildFile smallest;
     long totalLength;
     
     DurationStats(BuildFile buildFile)
     {
          count = 1;
          totalLength = buildFile.getFileSize();
          largest = buildFile;
          smallest = buildFile;
     }
     
     final void add(BuildFile buildFile)
     {
          count++;
          long size = buildFile.getFileSize();
          totalLength += size;
          if (largest.getFileSize() < size) this.largest = buildFile;
          if (smallest.getFileSize() > size) this.smallest = buildFile;
     }
}
