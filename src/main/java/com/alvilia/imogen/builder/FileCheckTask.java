package com.alvilia.imogen.builder;

/**
* Task that matches a pattern against a path.
*/
public final class FileCheckTask implements Runnable {
	// The path to look in
	private String path;
	
	// The pattern to look for
	private String pattern;
	
	// Did we match the pattern?
	private boolean matched;
	
	private Builder builder;
	
	public FileCheckTask(final Builder builder, final String init_path, final String init_pattern) {
		this.builder  = builder;
		this.path     = init_path;
		this.pattern  = init_pattern;
	}
	
	public final boolean isMatched() {
		return matched;
	}
	
	@Override
	public final void run() {
		// matched stays false until run has finished; a reader on another thread must first
		// synchronize with it, e.g. by joining.
		matched = org.a.a.c.q.a(builder.window.getRoot(), path, pattern);
	}
}
