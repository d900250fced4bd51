package com.stericson.RootTools.execution;

/**
 * Stand-in for RootTools' command: the shell lines to run and a handler for each line they print.
 */
public abstract class Command {
    final int id;
    final String[] commands;
    boolean finished;

    public Command(int id, String... commands) {
        this.id = id;
        this.commands = commands;
    }

    public abstract void output(int id, String line);

    /**
     * The shell runs a command to its end before add returns, so this only checks that it ran.
     */
    public void waitForFinish() throws InterruptedException {
        if (!finished) {
            throw new InterruptedException("Command was not run");
        }
    }
}
