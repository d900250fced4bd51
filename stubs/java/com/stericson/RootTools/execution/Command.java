package com.stericson.RootTools.execution;

/**
 * Stand-in for RootTools' command: the shell lines to run and a handler for each line they print.
 */
public abstract class Command {
    final int id;
    final String[] commands;

    public Command(int id, String... commands) {
        this.id = id;
        this.commands = commands;
    }

    public abstract void output(int id, String line);

    /**
     * The shell runs a command to its end before add returns, so there is nothing left to wait for.
     */
    public void waitForFinish() throws InterruptedException {
    }
}
