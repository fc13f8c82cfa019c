package joe.main.utilities;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import joe.util.ParamPosition;

import calvara.purity.PurityFileReader;
import calvara.purity.PurityInfo;
import calvara.purity.PurityInfoEditor;
import calvara.purity.reachability.OfflinePurityAnalyzer;

/**
 * Turns a recorded trace into purity files.
 */
public final class CreatePurityFiles {

    private CreatePurityFiles() {
        throw new IllegalStateException("no instances");
    }

    /**
     * Replays the trace through the offline purity analysis, starting from the known mutable and
     * immutable positions, and writes outPrefix.pure (immutable positions, the known ones
     * included), outPrefix.notpure (mutable positions found in the trace) and outPrefix.observers
     * (the immutable positions of the methods that PurityInfo.getObservers picks).
     */
    public static void createPureFile(String tracePath, String knownNonPurePath, String knownPurePath, String outPrefix)
            throws IOException {
        OfflinePurityAnalyzer analyzer = new OfflinePurityAnalyzer(tracePath, knownNonPurePath, knownPurePath, false);
        pureAsFileFormat(analyzer.getPureMethods()).writeToFile(outPrefix + ".pure");
        nonPureAsFileFormat(analyzer.getNonPureMethods()).writeToFile(outPrefix + ".notpure");
        pureAsFileFormat(observers(analyzer.getPureMethods())).writeToFile(outPrefix + ".observers");
    }

    /**
     * The positions of the methods that are observers of their declaring class.
     */
    private static Set<ParamPosition> observers(Set<ParamPosition> pure) throws IOException {
        // Positions are grouped by declaring class because getObservers picks observers for one
        // class at a time.
        Map<Class<?>, Set<ParamPosition>> byClass = new LinkedHashMap<Class<?>, Set<ParamPosition>>();
        for (ParamPosition p : pure) {
            Class<?> c = p.getSignature().getDeclaredClass();
            if (!byClass.containsKey(c))
                byClass.put(c, new LinkedHashSet<ParamPosition>());
            byClass.get(c).add(p);
        }
        Set<ParamPosition> result = new LinkedHashSet<ParamPosition>();
        for (Map.Entry<Class<?>, Set<ParamPosition>> e : byClass.entrySet()) {
            // Each class's pure positions are turned into purity-file text and read back.
            // Observers are then picked from that class's positions alone.
            String lines = pureAsFileFormat(e.getValue()).asFileFormat();
            Set<Method> observers = new PurityInfo(PurityFileReader.createFromLines(lines)).getObservers(e.getKey());
            // Every pure position of an observer method is kept, not just one of them.
            for (ParamPosition p : e.getValue())
                if (observers.contains(p.getSignature().getMethod()))
                    result.add(p);
        }
        return result;
    }

    /**
     * @return the positions as a purity file of mutable positions.
     */
    public static PurityInfoEditor nonPureAsFileFormat(Set<ParamPosition> positions) {
        return new PurityInfoEditor(positions);
    }

    /**
     * @return the positions as a purity file of immutable positions.
     */
    public static PurityInfoEditor pureAsFileFormat(Set<ParamPosition> positions) {
        return new PurityInfoEditor(positions);
    }
}
