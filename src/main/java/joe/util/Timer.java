package joe.util;

/**
 * Measures the wall-clock time between {@link #startTiming()} and {@link #stopTiming()}.
 */
public final class Timer {

    private long start;
    private long stop;

    public void startTiming() {
        start = System.nanoTime();
    }

    public void stopTiming() {
        stop = System.nanoTime();
    }

    /**
     * Milliseconds between the last start and the last stop.
     */
    public long getTimeElapsedMillis() {
        // Integer division truncates, so 1,999,999 ns reports 1 ms.
        return (stop - start) / 1000000L;
    }
}
