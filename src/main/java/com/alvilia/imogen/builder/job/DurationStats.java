package com.alvilia.imogen.builder.job;

import com.alvilia.imogen.BuildFile;

/**
 * Running count, total, largest and smallest, all taken from getFileSize.
 */
final class DurationStats
{
     BuildFile longestJob;
     int count;
     BuildFile shortestJob;
     long totalDuration;
     
     DurationStats(BuildFile buildFile)
     {
          count = 1;
          totalDuration = buildFile.getFileSize();
          longestJob = buildFile;
          shortestJob = buildFile;
     }
     
     final void add(BuildFile buildFile)
     {
          count++;
          long duration = buildFile.getFileSize();
          totalDuration += duration;
          // The comparisons are strict, so on a tie the file seen first is kept.
          if (longestJob.getFileSize() < duration) this.longestJob = buildFile;
          if (shortestJob.getFileSize() > duration) this.shortestJob = buildFile;
     }
}
