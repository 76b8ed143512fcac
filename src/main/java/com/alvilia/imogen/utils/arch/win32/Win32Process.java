/*
 * Starts a Windows process through native code and exposes it as a RunningProcess. The constructor
 * joins the command parts into one quoted command line and builds a NUL-separated environment
 * block. It passes both to the native create, which writes the process, output stream and thread
 * handles into AtomicIntegers. The stream handle is shared with a Win32Stream that reads the
 * child's output and closes that handle itself; cleanup closes only the thread and process
 * handles.
 */
package com.alvilia.imogen.utils.arch.win32;

import com.alvilia.imogen.exec.Environment;
import com.alvilia.imogen.exec.ProcessConfig;
import com.alvilia.imogen.exec.RunningProcess;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class Win32Process implements RunningProcess {
    private InputStream inputStream;

    static {
        System.loadLibrary("imogen-win32");
    }

    private AtomicInteger processHandle = new AtomicInteger(0);
    private AtomicInteger streamHandle = new AtomicInteger(0);
    private AtomicInteger threadHandle = new AtomicInteger(0);

    private AtomicBoolean killed = new AtomicBoolean(false);

    private static StringBuilder newCommandBuffer(String[] command, int envExtra) {
        // Capacity hint: the summed part lengths plus envExtra per part, e.g. parts "cc.exe" and
        // "a b" with 4 give 8 + 9 = 17; an empty array gives 0.
        int size = envExtra * command.length;
        for (int i = 0; i < command.length; i++)
            size += command[i].length();
        return new StringBuilder(size);
    }

    public Win32Process(ProcessConfig processConfig) throws IOException {
        final String[] command = processConfig.getCommand();
        StringBuilder commandBuffer = newCommandBuffer(command, 4);
        if (command.length == 0)
            throw new IOException("No command specified");

        for (int i = 0; i < command.length; i++) {
            String commandPart = command[i];

            if (i == 0) {
                // Only the program path has forward slashes turned into backslashes, e.g.
                // "tools/cc.exe" becomes "tools\cc.exe"; arguments are left as given.
                commandPart = commandPart.replace('/', '\\');
            } else {
                // Separate parts of the cmd line with spaces
                commandBuffer.append(' ');
            }

            // Quote parts which are empty or contain spaces or tabs. Quotes inside a part pass
            // through; callers drop the quotes when they split the user's command line, so a part
            // that held a quoted path with spaces is quoted again here.
            if (commandPart.isEmpty() || commandPart.contains(" ") || commandPart.contains("\t")) {
                commandBuffer.append('"');
                commandBuffer.append(commandPart);
                commandBuffer.append('"');
            } else {
                commandBuffer.append(commandPart);
            }
        }

        // Checked on the finished line, including the added spaces and quotes.
        if (commandBuffer.length() > 32767)
            throw new IOException("Command line > 32k unsupported on Win32");

        // Fix up environment block
        String environmentBlock = null;
        Environment currEnv = processConfig.getEnvironment();
        if (currEnv != null) {
            final String[] env = currEnv.getEntries();
            // One extra character per entry for its NUL terminator: entries "A=1" and "B=2" give
            // "A=1\0B=2\0". A null environment passes null to create.
            StringBuilder envBlockBuffer = newCommandBuffer(env, 1);

            for (int i = 0; i < env.length; i++) {
                final String variable = env[i];
                envBlockBuffer.append(variable);
                envBlockBuffer.append('\000');
            }

            environmentBlock = envBlockBuffer.toString();
        }

        create(processConfig.getDirectoryPath(),
                commandBuffer.toString(),
                environmentBlock,
                processHandle,
                streamHandle,
                threadHandle,
                processConfig.getPriority().getValue());
        
        inputStream = new Win32Stream(streamHandle);
    }

    private native void create(String workingDir, String commandLine, String environment, AtomicInteger processHandle, AtomicInteger streamHandle, AtomicInteger threadHandle, int priority);

    public final void destroy() {
        // getAndSet lets only the first destroy call reach kill, even across threads.
        if (!killed.getAndSet(true))
            kill(processHandle.get(), streamHandle.get());
    }

    private native void kill(int processHandle, int streamHandle);

    public final InputStream getInputStream() {
        return inputStream;
    }

    public final OutputStream getOutputStream() {
        return null;
    }

    public final int waitFor() {
        return getExitCodeProcess(processHandle.get());
    }

    public final native int getExitCodeProcess(int processHandle);

    @Override
    public final void finalize() {
        cleanup();
    }

    public final void cleanup() {
        // getAndSet(0) zeroes each handle as it is closed, so a later cleanup or finalize passes 0
        // rather than closing the same handle twice.
        Win32API.closeHandle(threadHandle.getAndSet(0));
        Win32API.closeHandle(processHandle.getAndSet(0));
    }
}
