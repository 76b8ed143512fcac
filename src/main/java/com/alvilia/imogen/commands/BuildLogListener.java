/*
 * Forwards build listener callbacks to the shared Logger2 instance: output is logged as is, errors
 * and messages are wrapped in dashes, and start and progress events are dropped.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.BuildListener;

final class BuildLogListener implements BuildListener {

    public final void onOutput(String message) {
        Logger2.getInstance().log(message);
    }


    public final void onStart(int total) {
    }

    public final void onProgress(int progress) {
    }

    public final void onError(String message) {
        Logger2.getInstance().log("- " + message + " -");
    }

    public final void onMessage(String message) {
         Logger2.getInstance().log("- " + message + " -");
    }

}
