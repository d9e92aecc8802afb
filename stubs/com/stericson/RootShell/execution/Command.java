/*
 * Stand-in for RootShell's com.stericson.RootShell.execution.Command (the library is served by no
 * registry): the lines to run, and whether they have finished. Shell.add runs it; waiters on the
 * command are notified when it finishes.
 */
package com.stericson.RootShell.execution;

public class Command {

    private final int id;
    private final String[] command;
    private boolean finished = false;

    public Command(int id, boolean handlerEnabled, String... command) {
        this.id = id;
        this.command = command;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    int getId() {
        return id;
    }

    String[] getCommands() {
        return command;
    }

    synchronized void finish() {
        finished = true;
        notifyAll();
    }
}
