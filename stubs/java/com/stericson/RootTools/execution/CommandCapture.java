package com.stericson.RootTools.execution;

/**
 * Stand-in for RootTools' CommandCapture: a command run for its effect, whose lines the app does
 * not read.
 */
public class CommandCapture extends Command {

    public CommandCapture(int id, String... commands) {
        super(id, commands);
    }

    @Override
    public void output(int id, String line) {
    }
}
