/*
 * Thread that calls restart on the slave reached through the settings window's action; it catches
 * and prints any Throwable.
 */
package com.alvilia.imogen.slave.actions2;

final class RestartThread extends Thread {
    private SessionWindow session;

    RestartThread(SessionWindow window) {
        this.session = window;
    }

    @Override
    public final void run() {
        try {
            this.session.action.slave.restart();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
