package joe.util;

/**
 * Runs an external command, copying its output to ours.
 */
public final class Command {

    private Command() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Runs the command, copies its standard output and error to ours and waits for it to end.
     *
     * @return the exit code
     */
    public static int exec(String[] cmd) {
        // Blocks until the command exits and its output has been copied. The command gets no
        // input.
        return Command2.exec(cmd, true);
    }
}
