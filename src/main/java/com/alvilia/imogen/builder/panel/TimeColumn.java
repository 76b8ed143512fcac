/*
 * Table column for how long a build has run. Durations under 1000 are shown as "-", so 999 shows
 * "-" and 1000 is formatted.
 */
package com.alvilia.imogen.builder.panel;

import com.alvilia.imogen.builder.remote.BuildInfo;
import com.alvilia.imogen.ui.ColumnDefinition;
import com.alvilia.util.Formats;

final class TimeColumn extends ColumnDefinition {
	TimeColumn(JobsView taskTable, String title, int percentWidth) {
		super(title, 80);
	}
	
	@Override
    public final String getText(Object item) {
		BuildInfo job = (BuildInfo)item;
		long duration = job.getJobDuration();
		if (duration < 1000) {
			return "-";
		}else{
			return Formats.shortDuration(duration);
		}
	}
	
	@Override
    public final Comparable getSortValue(Object item) {
		BuildInfo job = (BuildInfo)item;
		// Sorts on the raw duration, so rows shown as "-" still keep their true order.
		return job.getJobDuration();
	}
}
