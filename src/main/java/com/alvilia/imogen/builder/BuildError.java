/*
 * Holds one build error (trimmed message, file, line) and formats it through the MessageFormatter
 * picked by the MS-errors flag. As a NamedEntry it is named by its file, not its message.
 */
package com.alvilia.imogen.builder;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.NamedEntry;
import com.alvilia.util.FileUtil;

public final class BuildError implements NamedEntry {

	public BuildError(String name, String file, int line) {
		this.file = file;
		this.line = line;
		// The message is trimmed; a null name throws NullPointerException.
		this.message = name.trim();
	}

	public final String toString() {
		return format(Logger2.getInstance().getOptions().isMsErrors());
	}

	public final String format(boolean msErrors) {
		return MessageFormatter.getFormatterFor(msErrors).format(message, file, line);
	}

	public final String getName() {
		return file;
	}

	public final String getBaseName() {
		return FileUtil.toNativeSeparators(FileUtil.directoryWithSlash(file));
	}

	public String file;
	public int line;
	public String message;

}
