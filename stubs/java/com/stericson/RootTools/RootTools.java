package com.stericson.RootTools;

import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the RootTools library, which no registry serves: only the members the app calls.
 * Commands run in a real shell opened with the command named by the system property
 * "roottools.su" (default "su"), as on a rooted phone.
 */
public class RootTools {

    /**
     * True only when the shell opens and reports uid 0.
     */
    public static boolean isAccessGiven() {
        final StringBuilder uid = new StringBuilder();
        Command id = new Command(0, "id -u") {
            @Override
            public void output(int id, String line) {
                uid.append(line.trim());
            }
        };
        try {
            new Shell(System.getProperty("roottools.su", "su")).add(id).waitForFinish();
        } catch (IOException | InterruptedException e) {
            return false;
        }
        return uid.toString().equals("0");
    }

    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        if (root && !isAccessGiven()) {
            throw new RootDeniedException("Root access denied");
        }
        return new Shell(root ? System.getProperty("roottools.su", "su") : "sh");
    }
}
