package com.stericson.RootTools.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Stand-in for RootTools' shell: each added command runs to its end in a new process of the
 * given shell, its lines written to the shell's input in order, and each line the shell prints
 * goes to the command's output(id, line).
 */
public class Shell {
    private final String shell;

    public Shell(String shell) {
        this.shell = shell;
    }

    public Command add(Command command) throws IOException {
        Process process = new ProcessBuilder(shell)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (Writer input = new OutputStreamWriter(process.getOutputStream())) {
            for (String line : command.commands) {
                input.write(line + "\n");
            }
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                command.output(command.id, line);
            }
        }
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return command;
    }
}
