/*
 * Common interface to a started child process, whether a JavaProcess or a Win32Process from
 * ProcessConfig.start.
 */
package com.alvilia.imogen.exec;

import java.io.InputStream;
import java.io.OutputStream;

public interface RunningProcess
{
	public void destroy();
	public InputStream getInputStream();
	public int waitFor() throws InterruptedException;
	public void cleanup();
	public OutputStream getOutputStream();
}
