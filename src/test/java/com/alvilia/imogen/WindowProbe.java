package com.alvilia.imogen;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * Main of a child JVM (see {@link ProgramRun}): runs the main of the command named by the first
 * argument with the other arguments, and prints a line "SHELL title" for each visible shell and
 * "TRAY tooltip" for each tray item that the command's SWT display shows, each once.
 */
public final class WindowProbe {

    private static final Set<String> seen = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Throwable {
        Thread probe = new Thread(WindowProbe::watch, "Window probe");
        probe.setDaemon(true);
        probe.start();
        Class.forName(args[0]).getMethod("main", String[].class)
            .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }

    private static void watch() {
        while (true) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                Display display = Display.findDisplay(thread);
                if (display != null && !display.isDisposed()) {
                    try {
                        display.asyncExec(() -> report(display));
                    } catch (RuntimeException disposed) {
                        // The display closed meanwhile.
                    }
                }
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void report(Display display) {
        for (Shell shell : display.getShells())
            if (shell.isVisible())
                print("SHELL " + shell.getText());
        Tray tray = display.getSystemTray();
        if (tray != null)
            for (TrayItem item : tray.getItems())
                print("TRAY " + String.valueOf(item.getToolTipText()).replace('\n', ' '));
    }

    private static void print(String line) {
        if (seen.add(line))
            System.out.println(line);
    }
}
