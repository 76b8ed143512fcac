/*
 * One option row: its scope, its definition and its default value, which may be null. The key
 * joins scope and name, so scope "slave" and name "port" give "slave.port".
 */
package com.alvilia.imogen.ui.options;

import com.alvilia.imogen.CommandOption;

public final class OptionEntry {
	String value;
	CommandOption option;
	String scope;
	
	public OptionEntry(String scope, CommandOption option, String value) {
		this.scope = scope;
		this.option = option;
		this.value = value;
	}

	public final String getKey() {
		return scope + "." + option.getName();
	}

	@Override
	public final String toString() {
		return getKey() + "=" + value;
	}
}
