package com.alvilia.imogen.ui.tray;

/**
 * Runs the owner's handle off the UI thread with the options the panel collected on accept.
 */
final class TaskThread extends Thread {

    /**
     * The task whose mutations to process.
     */
    private ThreadedTaskRunner task;

    /**
     * Task will use owner that provided it to handle options.
     * 
     * @param task The task whose mutations to process.
     */
    TaskThread(ThreadedTaskRunner task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.owner.handle(task.changedOptions);
    }
}
