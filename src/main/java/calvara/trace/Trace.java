package calvara.trace;

import java.util.HashMap;
import java.util.Map;

import calvara.purity.online.PremainPurity;

/**
 * Writes the trace of a program run.
 */
public class Trace {

    /**
     * Runs mainClass with the space-separated args ("" for none) on classpath, in the current
     * working directory, and writes its trace to a fresh traceFile.
     */
    public static void trace(String traceFile, String mainClass, String args, String classpath) {
        // With TRACE set, the agent writes a text trace instead of running the purity tracker.
        // observe adds the main class itself.
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put(PremainPurity.TRACE, traceFile);
        PremainPurity.observe(classpath, mainClass, args, settings);
    }
}
