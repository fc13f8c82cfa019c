package joe.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Runs external commands in the caller's working directory and environment and waits for them.
 */
public final class Command2 {

    private Command2() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Runs the command and waits for it to end. Its standard output and error are copied to ours
     * if printOutput is true, else discarded.
     *
     * @return the exit code
     */
    public static int exec(String[] cmd, boolean printOutput) {
        // No shell is involved, so cmd[0] is the program and no globbing happens.
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (!printOutput) {
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        try {
            Process p = pb.start();
            // Closing stdin makes a command that reads input see end of file instead of waiting.
            p.getOutputStream().close();
            if (!printOutput)
                return p.waitFor();
            // The pipes must be drained while waiting, or a command with much output could block
            // when a pipe fills.
            Thread out = copy(p.getInputStream(), System.out);
            Thread err = copy(p.getErrorStream(), System.err);
            int exit = p.waitFor();
            // Joining after waitFor makes sure all output is written before returning.
            out.join();
            err.join();
            return exit;
        } catch (IOException e) {
            throw new RuntimeException("Cannot run " + String.join(" ", cmd), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while running " + String.join(" ", cmd), e);
        }
    }

    private static Thread copy(final InputStream in, final PrintStream to) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    byte[] buf = new byte[8192];
                    for (int n = in.read(buf); n != -1; n = in.read(buf)) {
                        to.write(buf, 0, n);
                    }
                    to.flush();
                    in.close();
                } catch (IOException e) {
                    // the process is gone; nothing more to copy
                }
            }
        };
        // Daemon copiers don't keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }
}
